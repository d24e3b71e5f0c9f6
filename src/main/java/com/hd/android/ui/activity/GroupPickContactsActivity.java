/*
 * Shows the current user's cached friend list as a checkable list sorted by the first letter of
 * each name's pinyin, with a letter header on the first row of each letter and a side letter bar
 * that scrolls to that letter. initUI reads the JSON cache from per-user SharedPreferences, and
 * getData parses it, sorts it and installs a SortAdapter2. Check states live in the adapter's
 * isCheckedArray, one flag per sorted row, and save reads them through the two getToBeAdd helpers.
 * Members passed in with a group id stay checked and are left out of the result.
 */
package com.hd.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.hd.androd.domain.FriendsInfo;
import com.hd.android.R;
import com.hd.android.ui.view.SideBar;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.CharacterParser;
import com.hd.android.util.PinyinComparator;
import com.hd.android.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupPickContactsActivity extends SwipeBackBaseActivity {

	/**
	 * Set to true only when the intent carries no "groupId" extra.
	 */
	protected boolean isCreatingNewGroup;
	private ListView listView;
	private SortAdapter2 adapter;
	private SideBar sideBar;
	private TextView dialog;
	private List<FriendsInfo> SourceDateList;
	/**
	 * When true, checking one row clears every other flag, so at most one row stays picked.
	 */
	private boolean isSignleChecked;
	/**
	 * Ids from the "data" extra when editing a group; replaced by an empty list in initUI, so it
	 * is never null afterwards.
	 */
	private List<String> exitingMembers;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	private SharedPreferences sp;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_group_pick_contacts);

		// The file name is the stored user id followed by "friendsData", so each logged-in user
		// reads their own cache; mode 0 is Context.MODE_PRIVATE.
		sp = getSharedPreferences(
				PreferenceUtil.getStringValue(GroupPickContactsActivity.this,
						"userid") + "friendsData", 0);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		listView = (ListView) findViewById(R.id.list);

		sideBar.setTextView(dialog);
		String groupId = getIntent().getStringExtra("groupId");
		if (groupId == null) {
			// create new group
			isCreatingNewGroup = true;
		} else {
			exitingMembers = getIntent().getStringArrayListExtra("data");
		}

		// A new group passes no "data" extra, so it starts with no existing members and the
		// contains checks below need no null test.
		if (exitingMembers == null) {
			exitingMembers = new ArrayList<String>();
		}
		Log.e("exitingMem", exitingMembers.toString());
		try {
			// An empty string means nothing is cached; the adapter then stays null and save sends
			// empty arrays.
			if (!sp.getString("friendsData", "").equals("")) {
				JSONObject obj = new JSONObject(sp.getString("friendsData", ""));
				getData(obj);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggling fires the checkbox's OnCheckedChangeListener set in getView, which is
				// what records the state in isCheckedArray.
				CheckBox checkBox = ((CheckBox) view.findViewById(R.id.checkbox));
				checkBox.toggle();
			}
		});
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				if (adapter != null) {
					// The section is the character code of the touched letter;
					// getPositionForSection returns the first row with that sort letter or -1, so
					// touching "B" jumps to the first B row and a letter with no rows does
					// nothing.
					int position = adapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						listView.setSelection(position);
					}
				}

			}

		});

	}

	@Override
	public void regUIEvent() {

	}

	/**
	 * Sends only contacts picked here, skipping existing members, as the "membersphone" and
	 * "membersname" arrays, then closes the picker. A caller waiting for a result (NewGroupActivity)
	 * gets the phones back as "newmembers" instead.
	 */
	public void save(View view) {
		String[] members = getToBeAddMembersPhone().toArray(new String[0]);
		String[] names = getToBeAddMembersName().toArray(new String[0]);

		// getCallingActivity is non-null only when this screen was started with
		// startActivityForResult.
		if (getCallingActivity() != null) {
			setResult(RESULT_OK, new Intent().putExtra("newmembers", members));
		} else {
			startActivity(new Intent(GroupPickContactsActivity.this,
					SendMultiUserActivity.class).putExtra("membersphone", members)
					.putExtra("membersname", names));
		}
		finish();
	}

	private List<String> getToBeAddMembersPhone() {
		List<String> membersPhone = new ArrayList<String>();
		// Row i of isCheckedArray and getItem(i) come from the same sorted list, so indexes line
		// up.
		int length = adapter == null ? 0 : adapter.isCheckedArray.length;
		for (int i = 0; i < length; i++) {
			FriendsInfo user = (FriendsInfo) adapter.getItem(i);
			String userPhone = user.getPhone();
			if (adapter.isCheckedArray[i] && !exitingMembers.contains(userPhone)) {
				membersPhone.add(user.getPhone());
			}
		}
		return membersPhone;
	}

	/**
	 * Walks the rows the same way as getToBeAddMembersPhone, but collects user names and tests
	 * each name against exitingMembers.
	 */
	private List<String> getToBeAddMembersName() {
		List<String> membersName = new ArrayList<String>();
		int length = adapter == null ? 0 : adapter.isCheckedArray.length;
		for (int i = 0; i < length; i++) {
			FriendsInfo user = (FriendsInfo) adapter.getItem(i);
			String username = user.getUserName();
			if (adapter.isCheckedArray[i] && !exitingMembers.contains(username)) {
				membersName.add(username);
			}
		}
		return membersName;
	}

	/**
	 * Expects an object whose "data" array holds entries with a "friend" object carrying userid,
	 * username, avatar and tel. The four fields go into parallel lists that filledData joins by
	 * index, and a new adapter replaces any earlier one, which clears every check.
	 */
	public void getData(JSONObject obj) {
		try {
			JSONArray array = obj.getJSONArray("data");
			ArrayList<String> nameData = new ArrayList<String>();
			ArrayList<String> imgData = new ArrayList<String>();
			ArrayList<String> iDData = new ArrayList<String>();
			ArrayList<String> telData = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj_friend = array.getJSONObject(i).getJSONObject(
						"friend");
				// A JSON null userid reads back as the text "null", so such entries are dropped
				// along with their other fields.
				if (!obj_friend.getString("userid").equals("null")) {
					nameData.add(obj_friend.getString("username"));
					imgData.add(obj_friend.getString("avatar"));
					iDData.add(obj_friend.getString("userid"));
					telData.add(obj_friend.getString("tel"));
				}
			}
			SourceDateList = filledData(nameData, imgData, iDData, telData);
			// Sorting must come before the adapter is built, because the letter headers assume
			// that rows with the same letter sit next to each other.
			Collections.sort(SourceDateList, pinyinComparator);

			adapter = new SortAdapter2(this, SourceDateList);
			listView.setAdapter(adapter);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@SuppressLint("DefaultLocale")
	private List<FriendsInfo> filledData(ArrayList<String> nameData,
			ArrayList<String> imgData, ArrayList<String> iDData,
			ArrayList<String> telData) {
		List<FriendsInfo> mSortList = new ArrayList<FriendsInfo>();

		for (int i = 0; i < nameData.size(); i++) {
			FriendsInfo fi = new FriendsInfo();
			fi.setAvater(imgData.get(i));
			fi.setUserName(nameData.get(i));
			fi.setUserId(iDData.get(i));
			fi.setPhone(telData.get(i));
			// The sort letter is the upper-cased first character of the name's pinyin: a pinyin
			// starting with "z" gives "Z", and one starting with a digit gives "#". An empty
			// pinyin string makes substring(0, 1) throw.
			String pinyin = characterParser.getSelling(nameData.get(i));
			String sortString = pinyin.substring(0, 1).toUpperCase();

			if (sortString.matches("[A-Z]")) {
				fi.setSortLetters(sortString.toUpperCase());
			} else {
				fi.setSortLetters("#");
			}

			mSortList.add(fi);
		}
		return mSortList;

	}

	/**
	 * Backs the list and serves the side bar's letter lookups, and keeps one check flag per row.
	 */
	private class SortAdapter2 extends BaseAdapter implements SectionIndexer {

		private List<FriendsInfo> list = null;
		private Context mContext;
		/**
		 * Sized once from the list passed to the constructor, with one flag per row.
		 */
		private boolean[] isCheckedArray;

		public SortAdapter2(Context mContext, List<FriendsInfo> list) {
			this.mContext = mContext;
			this.list = list;
			isCheckedArray = new boolean[list.size()];
		}

		public void updateListView(List<FriendsInfo> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		public int getCount() {
			return this.list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder viewHolder;
			final FriendsInfo mContent = list.get(position);
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.list_item_friendslist2, null);
				viewHolder.tvHead = (ImageView) convertView
						.findViewById(R.id.iv_user_icon);
				viewHolder.tvUsername = (TextView) convertView
						.findViewById(R.id.username);
				viewHolder.tvLetter = (TextView) convertView
						.findViewById(R.id.catalog);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// 根据position获取分类的首字母的Char ascii值
			int section = getSectionForPosition(position);

			// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
			if (position == getPositionForSection(section)) {
				viewHolder.tvLetter.setVisibility(View.VISIBLE);
				viewHolder.tvLetter.setText(mContent.getSortLetters());
			} else {
				viewHolder.tvLetter.setVisibility(View.GONE);
			}

			ApplicationContext.imageLoader.displayImage(list.get(position)
					.getAvater(), viewHolder.tvHead, ApplicationContext.options,
					null);
			viewHolder.tvUsername.setText(list.get(position).getUserName());
			final String username = list.get(position).getUserId();
			final CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.checkbox);

			// Existing members get the gray checkbox drawable to mark them as already in the
			// group.
			if (exitingMembers != null && exitingMembers.contains(username)) {
				checkBox.setButtonDrawable(R.drawable.checkbox_bg_gray_selector);
			} else {
				checkBox.setButtonDrawable(R.drawable.checkbox_bg_selector);
			}

			if (checkBox != null) {
				// Rows are recycled, so the listener is replaced on every bind before setChecked
				// runs below. Otherwise the old listener would write the restored state into the
				// previous row's index.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// existing members always stay checked
						if (exitingMembers.contains(username)) {
							isChecked = true;
							checkBox.setChecked(true);
						}
						isCheckedArray[position] = isChecked;
						if (isSignleChecked && isChecked) {
							for (int i = 0; i < isCheckedArray.length; i++) {
								if (i != position) {
									isCheckedArray[i] = false;
								}
							}
							// In single-check mode the cleared flags only reach other visible
							// checkboxes after the rebind that this refresh triggers.
							adapter.notifyDataSetChanged();
						}

					}
				});
				// Existing members are forced to checked on every bind, whatever was stored for
				// the row.
				if (exitingMembers.contains(username)) {
					checkBox.setChecked(true);
					isCheckedArray[position] = true;
				} else {
					checkBox.setChecked(isCheckedArray[position]);
				}

			}

			return convertView;
		}

		final class ViewHolder {
			ImageView tvHead;
			TextView tvLetter;
			TextView tvUsername;
		}

		public int getSectionForPosition(int position) {
			// Returns the character code of the row's sort letter, for example 66 for "B" and 35
			// for "#".
			return list.get(position).getSortLetters().charAt(0);
		}

		@SuppressLint("DefaultLocale")
		public int getPositionForSection(int section) {
			for (int i = 0; i < getCount(); i++) {
				String sortStr = list.get(i).getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
			return -1;

		}

		@SuppressLint("DefaultLocale")
		private String getAlpha(String str) {
			String sortStr = str.trim().substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortStr.matches("[A-Z]")) {
				return sortStr;
			} else {
				return "#";
			}
		}

		@Override
		public Object[] getSections() {
			// No section array is provided; the side bar scrolls through getPositionForSection
			// instead.
			return null;
		}

	}
}
