package net.dalverix.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalverix.R;
import net.dalverix.bean.Contact;
import net.dalverix.ui.appWidget.MySectionIndexer;
import net.dalverix.ui.appWidget.MySideBar;
import net.dalverix.ui.appWidget.PinnedHeaderListView;
import net.dalverix.util.BitmapUtil;
import net.dalverix.util.Debug;
import net.dalverix.util.MethodUtil;

/** 提供排序的数据
 *
 */
public class SectionListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, 
		PinnedHeaderListView.PinnedHeaderAdapter, SectionIndexer, AbsListView.OnScrollListener {

	/**
	 * The list interleaves section header rows with contacts. List positions count the headers,
	 * while contact indexes do not.
	 */
	private final String TAG = SectionListAdapter.class.getSimpleName();
	// Tracks the sections by name and position
	private String[] mSections;
	private Integer[] mCounts;
	
	/**
	 * 0x1B is 27: the 26 letters and "#". processData stops only when a 28th distinct section
	 * name turns up, and contacts after that point get no section entry.
	 */
	private Integer MAX_SECTION_COUNT = 0x1B;
	//位置下的名字
	private Map<Integer, String> mSectionPosition = new HashMap<Integer, String>();
	
	// Section name of each contact position
	private final Map<Integer, String> posInSection = new HashMap<Integer, String>();
	private final Map<String,Integer> sectionCounts =  new HashMap<String, Integer>();
	private final Map<String,Integer> reJustMap =  new HashMap<String, Integer>();
	// Tracks the displayed view(s) for each section
	private final Map<String, View> currentViewSections = new HashMap<String, View>();

	protected final LayoutInflater inflater;                // Used for inflating views
	public final int TYPE_SECTION = 0x0A;//排序条目
	private final int TYPE_ITEM = 0x0C;//正常列表条目
	private List<Contact> contacts;
	private ListView listView;

	private AdapterView.OnItemClickListener linkedListener;             // Our listener to send general call-backs to

	private SectionIndexer mIndexer;

	public SectionListAdapter(LayoutInflater inflater, List<Contact> contacts,MySideBar mySideBar,ListView lv) {
		// Locking on List.class shares one lock with any other code in the process that
		// synchronizes on List.class.
		synchronized (List.class) {
			this.contacts = contacts;
		}
		this.inflater = inflater;
		processData();
		mySideBar.setSections(mSections);
		mIndexer = new MySectionIndexer(mSections, mCounts);
		this.listView = lv;
	}
	
	public void updateData(MySideBar mySideBar){
		notifyDataSetChanged();
	}
	
	@SuppressWarnings("null")
	private boolean isTheSame(String previousSection,String newSection){
		if(previousSection == null){
			return (newSection == null);
		}else{
			return previousSection.equals(newSection);
		}
	}
	
	/**
	 * Worked example for contacts Amy, Ann and Bob. Amy gives header "A" at row 0 with reJustMap
	 * A=1. Bob gives header "B" at row 2+1=3 with B=2. The list rows are then: 0 A, 1 Amy, 2 Ann,
	 * 3 B, 4 Bob.
	 */
	private void processData() {
		synchronized (List.class) {
			if (contacts != null) {
				int len = contacts.size();
				int j = 0;
				String previousSection = null;
				for (int i = 0; i < len; i++) {
					Contact contact = contacts.get(i);
					Debug.e(TAG," name="+contact.name+" phone="+contact.mobliePhone+" size="+contacts.size());
					String sectionName = "#";
					
					//提取字符
					if (contact.sectionName != null) {
						// A null sectionName becomes "#". An empty one throws
						// StringIndexOutOfBoundsException.
						sectionName = contact.sectionName.substring(0, 1);
					}
					
					sectionName = sectionName.toUpperCase();
					Debug.e(TAG," previousSection="+previousSection+" psectionName="+sectionName);
					// Headers are added only when the name changes from the previous contact. A
					// name that returns after a different name gets a second header, and its
					// reJustMap entry is overwritten.
					if(!isTheSame(previousSection, sectionName)){
						mSectionPosition.put(i+j, sectionName);
						previousSection = sectionName;
						reJustMap.put(sectionName, (++j));
					}

					int count = 0;
					if (sectionCounts.get(sectionName) != null) {
						count = sectionCounts.get(sectionName);
						sectionCounts.put(sectionName, ++count);
					}else{
						count = 1;
						sectionCounts.put(sectionName, count);
					}
					
					posInSection.put(i, sectionName);
					if (sectionCounts.size() > MAX_SECTION_COUNT) {
						break;
					}
				}
				
				Set<String> set = sectionCounts.keySet();
				int keyLen = set.size();
				mSections = new String[keyLen];
				set.toArray(mSections);
				// The names are sorted so that binarySearch works, and mCounts stays index-aligned
				// with mSections.
				Arrays.sort(mSections);
				mCounts = new Integer[keyLen];
				for (int i = 0; i < mSections.length; i++) {
					mCounts[i] = sectionCounts.get(mSections[i]);
				}
			}
		}
	}

	public int getPositionForSectionName(String sectionTitle) {
		synchronized (List.class) {
			int index = Arrays.binarySearch(mSections, sectionTitle);
			return index == -1 ? -1 : getPositionForSection(index);
		}
	}

	@Override
	public int getCount() {
		synchronized (List.class) {
			return mSections.length + contacts.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (List.class) {
			position = findStrInSection(position);
			return contacts.get(position);
		}
	}

	/** 筛掉组名字
	 * @param position 含组名字的列表位置
	 * @return 被筛后的联系人位置
	 */
	public int findStrInSection(int position) {
		// This turns a list row into a contact index by subtracting the headers up to that row. In
		// the example above, row 4 falls under "B" and gives 4-2=2 (Bob), while row 2 falls under
		// "A" and gives 2-1=1 (Ann).
		synchronized (List.class) {
			Collection<Integer> collection = mSectionPosition.keySet();
			Integer[] rejust  = new Integer[collection.size()];
			collection.toArray(rejust);
			Arrays.sort(rejust);
			Debug.e(TAG," findStrInSection position="+position);
			int i = 0;
			while(i < rejust.length) {
				if(position < rejust[i]){
					// The first contact always opens a section, so a header sits at row 0. That
					// keeps i-1 at 0 or more for any row that is not negative.
					String rejustName = mSectionPosition.get(rejust[i-1]);
					int rejustPos = reJustMap.get(rejustName);
					position = position - rejustPos;
					Debug.e(TAG," findStrInSection rejustName="+rejustName+" rejustPos="+rejustPos);
					break;
				}else{
					Debug.e(TAG," findStrInSection rejust[i]="+rejust[i]+" rejust.length="+rejust.length);
					if(i == rejust.length - 1){
						String rejustName = mSectionPosition.get(rejust[i]);
						int rejustPos = reJustMap.get(rejustName);
						position = position - rejustPos;
						Debug.e(TAG," findStrInSection rejustPos="+rejustPos);
						break;
					}
				}
				i++;
			}
			return position;
		}
	}
	
	public synchronized String getSectionName(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Given a section position in the list, returns the linked position in the underlying data
	 *
	 * This may need to be overridden depending on how multiple view types affect the data position
	 *
	 * @param position the position in the list of view we wish to check
	 * @return the linked position in the data if the item is not a section
	 * the section if the item is a section
	 */
	protected Integer getLinkedPosition(int position) {
		return position;
	}

	/**
	 * Sets the title for the section based on the name provided
	 *
	 * @param section the section title
	 * @param theView the view whose section we wish to set
	 */
	protected void setSectionText(String section, View theView) {
		TextView textView = (TextView) theView.findViewById(R.id.tv_section);
		textView.setText(section);
	}

   	/**
	 * This method updates a map which tracks which views are contained within which section lines.
	 * It also manages the map in a way so that we don't leak views.
	 *
	 * It also ensures we always know where sections are being displayed for the given section_name.
	 *
	 * @param section_name the current section being displayed by the view.
	 * @param theView the view being assigned to this given section.
	 */
	protected void replaceSectionViewsInMaps(String section_name, View theView){

		synchronized (List.class) {
			//check if the view was already assigned elsewhere in the map and if so, remove it
			if(currentViewSections.containsValue(theView))
			{
				// values().remove drops one mapping to this view, so each view stays tied to at
				// most one section.
				currentViewSections.values().remove(theView);
			}
			
			currentViewSections.put(section_name,theView);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Header rows are identified by their key in mSectionPosition. They are drawn unfocusable
		// and disabled so they act only as labels.
		if (mSectionPosition.get(position) != null) {
			view = inflater.inflate(R.layout.item_section, null);
			TextView tv_section = (TextView) view.findViewById(R.id.tv_section);
			tv_section.setText(mSectionPosition.get(position));
			view.setFocusable(false);
			view.setEnabled(false);
			view.setFocusableInTouchMode(false);
		} else {
			view = inflater.inflate(R.layout.item_friend, null);
			int pos = findStrInSection(position);
			Debug.e(TAG,"getView pos＝"+pos);
			Debug.e(TAG,"getView contacts＝"+contacts.size());
			final Contact contact = contacts.get(pos);
			if (contact != null) {
				TextView tvName = (TextView) view.findViewById(R.id.tv_name);
				final ImageView ivPhoto = (ImageView) view.findViewById(R.id.iv_photo);
				TextView tvSingture = (TextView) view.findViewById(R.id.tv_signature);
				LinearLayout layoutPic = (LinearLayout) view.findViewById(R.id.lv_pic);
				// contact.name must not be null, because trim() is called on it.
				String name = contact.name.trim();
				tvName.setText(name);
				if (contact.type == 1) {//安装了的beechat
					layoutPic.setVisibility(View.VISIBLE);
					tvSingture.setVisibility(View.VISIBLE);
					tvSingture.setText(contact.signature);
					
					ivPhoto.setTag(contact.headimguri);
					BitmapUtil.getInstance().loadHeadBitmap(contact.headimguri,new BitmapUtil.OnLoadBitmapListener() {
						@Override
						public void onLoadBitmap(String tag, Drawable drawable) {
							if (drawable != null)
								ivPhoto.setImageDrawable(drawable);
							else {

								ivPhoto.setImageResource(R.drawable.ic_def_pic);
							}
						}
					}, 1);
					
					layoutPic.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(contact!=null){
								String number = contact.dalverixPhone;
								MethodUtil.goToCall(inflater.getContext(), number, 0x16);
							}
						}
					});
				}else{
					layoutPic.setVisibility(View.GONE);
					tvSingture.setVisibility(View.GONE);
					ivPhoto.setImageResource(R.drawable.ic_def_pic);
					layoutPic.setOnClickListener(null);
				}
				
				
			}
		}
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		synchronized (List.class) {
			return mSectionPosition.get(position) != null ? TYPE_SECTION : TYPE_ITEM;
		}
	}

	@Override
	public boolean isEmpty() {
		return contacts.isEmpty();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (linkedListener != null) {
			linkedListener.onItemClick(parent, view, getLinkedPosition(position), id);
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.linkedListener = listener;
	}

	@Override
	public int getPinnedHeaderState(int position) {
		// Our sections do not rely on the positions in the list, so we need to examine the given
		// position of the list and determine which section it falls within. We can then
		// push or shove the pinned header views based on whether those views are actually being
		// displayed for the current section.

		int realPosition = position;

		if (mIndexer == null || realPosition < 0) {
			return 0;
		}

		// Given the position - let's see what section that is in and if they are showing
		int section = getSectionForPosition(realPosition);
		// Returns 0 when there is no indexer or the position is negative. Returns 2 on the last
		// row before the next section starts, so the pinned header can be pushed. Returns 1
		// otherwise. A result of -1 means there is no next section.
		int nextSectionPosition = getPositionForSection(section + 1);
		if (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1) {
			return 2;
		}

		return 1;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
        int section = getSectionForPosition(position);
		String title = (String) mIndexer.getSections()[section];
        ((TextView) header.findViewById(R.id.tv_section)).setText(title);
	}

	@Override
	public Object[] getSections() {
		return mIndexer == null ? new String[] { "" } : mIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		synchronized (List.class) {
			return mIndexer == null ? -1 : mIndexer.getPositionForSection(sectionIndex);
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		synchronized (List.class) {
			return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						 int totalItemCount) {
		// Only a PinnedHeaderListView gets its header recomputed for the first visible row.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}

}
