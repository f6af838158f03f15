/*
 * Builds a screen listing areas parsed from an XML asset, grouped under letter sections with a
 * pinned header and a side index bar, and returns the tapped area to the activity that started
 * this screen. onCreateView keeps the inflater and calls init. init then parses the asset
 * (getAreaIdList), assigns section letters and filters the entries (categoryAreaIdList), and hands
 * the result to one adapter. That adapter feeds the list view and also receives its scroll events.
 */
package net.dalverix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.dalverix.R;
import net.dalverix.adapter.AreaIdListAdapter;
import net.dalverix.bean.AreaId;
import net.dalverix.ui.activity.RegesterActivity;
import net.dalverix.ui.appWidget.MySideBar;
import net.dalverix.ui.appWidget.PinnedHeaderListView;
import net.dalverix.util.SAXPraserHelper;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CountryIdFragment extends BaseFragment {

	private final String TAG = CountryIdFragment.class.getSimpleName();
	private PinnedHeaderListView listView;
	private Button btnBack;
	private ArrayList<AreaId> areaIdList;
	AreaIdListAdapter adapter;
	/**
	 * Saved in onCreateView so that init can inflate the pinned header and build the adapter; it
	 * must be set before init runs.
	 */
	private LayoutInflater inflater;
	private MySideBar mySideBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_countrylist, null);
		init(view);
		return view;
	}

	private void init(View view) {

		// Parsing runs synchronously on the calling thread while the view is being created.
		// Entries keep the asset's order because categoryAreaIdList never sorts, so the letter
		// grouping follows the order of the file.
		areaIdList = categoryAreaIdList(getAreaIdList());
		listView = (PinnedHeaderListView) view.findViewById(R.id.myListView);
		btnBack = (Button) view.findViewById(R.id.clause_btn_back);

		mySideBar = (MySideBar) view.findViewById(R.id.sideBar);
		// The side bar is linked to the list view before the adapter exists; the adapter then
		// receives the same side bar.
		mySideBar.setListView(listView);
		mySideBar.setCountry();
		adapter = new AreaIdListAdapter(inflater, areaIdList, mySideBar);

		// Passing the list view as parent with attachToRoot false gives the header layout params
		// from the list without adding it as a child row.
		View v = inflater.inflate(R.layout.item_section, listView, false);
		listView.setPinnedHeaderView(v);

		listView.setAdapter(adapter);
		// The same adapter object handles scroll events as well as supplying rows.
		listView.setOnScrollListener(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Clicks that the adapter cannot map to an entry are ignored, so no empty result
				// is returned.
				if (adapter == null || position == -1
						|| adapter.getItem(position) == null) {
					return;
				}
				AreaId areaId = (AreaId) adapter.getItem(position);
				Intent intent = new Intent(getActivity(),
						RegesterActivity.class);
				// putExtra with an AreaId compiles only if AreaId is Serializable or Parcelable;
				// the caller reads it back under this key.
				intent.putExtra("AREA_ID_INTENT_KEY", areaId);
				// Result code 100 plus finish() delivers the chosen area to whichever activity
				// started this one for a result.
				getActivity().setResult(100, intent);
				getActivity().finish();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back finishes without calling setResult here, so the caller gets no area.
				getActivity().finish();
			}
		});

	}
	
	

	/**
	 * Parses the asset file as XML with a SAX parser and returns the list the handler built. Any
	 * parser-configuration, SAX or I/O error is printed and yields null.
	 */
	private ArrayList<AreaId> getAreaIdList() {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser saxParser = spf.newSAXParser();
			SAXPraserHelper handler = new SAXPraserHelper();

			// The file is opened from the app's assets, so it ships inside the package.
			InputStream inputStream = getActivity().getAssets().open("areaLinear.txt");
		
			InputSource is = new InputSource(inputStream);
			saxParser.parse(is, handler);
			inputStream.close();
			ArrayList<AreaId> list = handler.getAreaIdList();
			if (list != null) {
				for (AreaId areaId : list) {
					System.out.println(areaId);
				}
			}
			return list;

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Sets each entry's section to the upper-case first letter of its area name;
	// entries not starting with A-Z are left out.
	private ArrayList<AreaId> categoryAreaIdList(ArrayList<AreaId> areaIdList) {
		// The new list is sized to the input, its upper bound. Entries are mutated in place and
		// the same objects are shared with the input list. For example, an area named "algeria" is
		// upper-cased to 'A', tagged "A" and kept. One starting with 'Å' or a digit matches no
		// case and is dropped.
		int length = areaIdList.size();
		ArrayList<AreaId> newList = new ArrayList<AreaId>(length);
		for (int i = 0; i < length; i++) {
			AreaId entity = areaIdList.get(i);
			char head = Character.toUpperCase(entity.getArea().charAt(0));
			switch (head) {
			case 'A':
				entity.setSectionName("A");
				newList.add(entity);
				break;
			case 'B':
				entity.setSectionName("B");
				newList.add(entity);
				break;
			case 'C':
				entity.setSectionName("C");
				newList.add(entity);
				break;
			case 'D':
				entity.setSectionName("D");
				newList.add(entity);
				break;
			case 'E':
				entity.setSectionName("E");
				newList.add(entity);
				break;
			case 'F':
				entity.setSectionName("F");
				newList.add(entity);
				break;
			case 'G':
				entity.setSectionName("G");
				newList.add(entity);
				break;
			case 'H':
				entity.setSectionName("H");
				newList.add(entity);
				break;
			case 'I':
				entity.setSectionName("I");
				newList.add(entity);
				break;
			case 'J':
				entity.setSectionName("J");
				newList.add(entity);
				break;
			case 'K':
				entity.setSectionName("K");
				newList.add(entity);
				break;
			case 'L':
				entity.setSectionName("L");
				newList.add(entity);
				break;
			case 'M':
				entity.setSectionName("M");
				newList.add(entity);
				break;
			case 'N':
				entity.setSectionName("N");
				newList.add(entity);
				break;
			case 'O':
				entity.setSectionName("O");
				newList.add(entity);
				break;
			case 'P':
				entity.setSectionName("P");
				newList.add(entity);
				break;
			case 'Q':
				entity.setSectionName("Q");
				newList.add(entity);
				break;
			case 'R':
				entity.setSectionName("R");
				newList.add(entity);
				break;
			case 'S':
				entity.setSectionName("S");
				newList.add(entity);
				break;
			case 'T':
				entity.setSectionName("T");
				newList.add(entity);
				break;
			case 'U':
				entity.setSectionName("U");
				newList.add(entity);
				break;
			case 'V':
				entity.setSectionName("V");
				newList.add(entity);
				break;
			case 'W':
				entity.setSectionName("W");
				newList.add(entity);
				break;
			case 'X':
				entity.setSectionName("X");
				newList.add(entity);
				break;
			case 'Y':
				entity.setSectionName("Y");
				newList.add(entity);
				break;
			case 'Z':
				entity.setSectionName("Z");
				newList.add(entity);
				break;
			}
		}
		System.out.println("==========================");
		for (AreaId areaId : newList) {
			System.out.println(areaId);
		}
		return newList;
	}

}
