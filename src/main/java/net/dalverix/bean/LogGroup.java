/*
 * Serializable call group for one number. Its times, durations and ids lists start empty rather
 * than null, so they can be appended to at once.
 */
package net.dalverix.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogGroup implements Serializable{
	public String number;
	public String name;
	public String direction;
	public String type;
	public String date;
	public int status;
	public List<String> times = new ArrayList<String>();
	public List<String> durations = new ArrayList<String>();
	public List<String> ids = new ArrayList<String>();

}
