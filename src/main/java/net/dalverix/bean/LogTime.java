/*
 * Serializable pair of string lists for times and durations, both starting empty rather than null.
 */
package net.dalverix.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogTime  implements Serializable{
	public List<String> times = new ArrayList<String>();
	public List<String> durations = new ArrayList<String>();
}
