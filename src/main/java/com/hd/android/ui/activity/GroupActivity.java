/*
 * Switches between three group fragments (my groups, recommended groups and group search) inside
 * R.id.flayout_group, using a RadioGroup. Each fragment is added once under a fixed tag, and later
 * switches hide and show it instead of recreating it. initUI first looks the fragments up by tag,
 * so fragments the FragmentManager restores are reused, and adds the my-groups fragment if it is
 * absent. A successful return from NewGroupActivity reloads the my-groups list.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import com.hd.android.R;
import com.hd.android.ui.fragment.MyGroupFragment;
import com.hd.android.ui.fragment.SearchGroupFragment;
import com.hd.android.ui.fragment.TuijianGroupFragmnet;

/*
 * 圈子管理界面
 */
public class GroupActivity extends SwipeBackBaseActivity{

	private RadioGroup group;
	private TuijianGroupFragmnet tjgFragment;
	private MyGroupFragment mgFragment;
	private SearchGroupFragment sgFragment;
	public FragmentManager manager;
	
	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_group);
		group=(RadioGroup) findViewById(R.id.select_group);
		manager=getSupportFragmentManager();
		mgFragment=(MyGroupFragment) manager.findFragmentByTag("mg_fragment");
		tjgFragment=(TuijianGroupFragmnet) manager.findFragmentByTag("tjg_fragment");
		sgFragment=(SearchGroupFragment) manager.findFragmentByTag("sg_fragment");
		// Only the my-groups fragment is added at start. The other two are created on the first
		// selection of their radio button.
		if(mgFragment==null){
			mgFragment=new MyGroupFragment(R.layout.fragment_mygroup);
			FragmentTransaction ft=manager.beginTransaction();
			ft.add(R.id.flayout_group,mgFragment,"mg_fragment");
			ft.commit();
		}
	}


	@Override
	public void regUIEvent() {
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Every fragment already added is hidden first, and then only the checked one is
				// shown, or added if new. All of this happens in one transaction, so one fragment
				// stays visible.
				FragmentTransaction ft=manager.beginTransaction();
				if(manager.findFragmentByTag("mg_fragment")!=null){
					ft.hide(mgFragment);
				}
				if(manager.findFragmentByTag("tjg_fragment")!=null){
					ft.hide(tjgFragment);
				}
				if(manager.findFragmentByTag("sg_fragment")!=null){
					ft.hide(sgFragment);
				}
				switch (checkedId) {
				case R.id.tuijian_group:
					if(manager.findFragmentByTag("tjg_fragment")!=null){
						ft.show(tjgFragment);
					}else{
						tjgFragment=new TuijianGroupFragmnet(R.layout.fragment_tuijiangroup);
						ft.add(R.id.flayout_group, tjgFragment,"tjg_fragment");
					}
					break;
				case R.id.wo_group:
					if(manager.findFragmentByTag("mg_fragment")!=null){
						ft.show(mgFragment);
					}else{
						mgFragment=new MyGroupFragment(R.layout.fragment_mygroup);
						ft.add(R.id.flayout_group, mgFragment,"mg_fragment");
					}
					break;
				case R.id.chazhao_group:
					if(manager.findFragmentByTag("sg_fragment")!=null){
						ft.show(sgFragment);
					}else{
						sgFragment=new SearchGroupFragment(R.layout.fragment_tuijiangroup);
						ft.add(R.id.flayout_group, sgFragment,"sg_fragment");
					}
					break;

				default:
					break;
				}
				ft.commit();
			}
		});
	}
	
	/*
	 * 新建圈子 
	 */
	public void newGroup(View v){
		startActivityForResult(new Intent(this, NewGroupActivity.class), 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Requests started by newGroup (request code 0) reload the my-groups list only when
			// the new-group screen returns RESULT_OK.
			mgFragment.getList();
		}
	}

	

}
