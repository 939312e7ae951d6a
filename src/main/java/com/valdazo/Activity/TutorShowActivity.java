/*
 * Shows a swipeable series of media items, one page per item. The intent supplies a serialized
 * list of TutorShowBean objects and the index to open first. initView builds a photo, audio or
 * video fragment for each bean according to its type code and hands the list to the pager adapter.
 * The screen title follows the type of the visible item: it is set in the loop for the starting
 * item and in onPageSelected after each swipe.
 */
package com.valdazo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.valdazo.R;
import com.valdazo.Adapter.MainVpAdapter;
import com.valdazo.Fragment.AudioShowFragment;
import com.valdazo.Fragment.PhotoShowFragment;
import com.valdazo.Fragment.VideoShowFragment;
import com.valdazo.base.BaseFragment;
import com.valdazo.common.Define;
import com.valdazo.common.TutorShowBean;

import java.util.ArrayList;
import java.util.List;

public class TutorShowActivity extends FragmentActivityBase implements ViewPager.OnPageChangeListener{
	
	private ViewPager vp_tutor_show;
	/**
	 * Kept after initView so onPageSelected can look up the type of the selected page.
	 */
	private List<TutorShowBean> tutorShowBeans;
	private List<BaseFragment> mBaseFragments = new ArrayList<BaseFragment>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutor_show);
		initView();
	}

	private void initView() {
		// Default title; it stays unless the bean at currentItem has one of the three known type
		// codes.
		setCustomTitle(R.string.tutor_show_title);
		vp_tutor_show = (ViewPager) findViewById(R.id.vp_tutor_show);
		Intent tutorShowIntent = getIntent();
		// Defaults to -1 when absent, which matches no index in the loop, so no type title is set.
		int currentItem = tutorShowIntent.getIntExtra("currentItem", -1);
		// Unchecked cast of the serialized extra; the loop below needs the list to be present.
		tutorShowBeans = (List<TutorShowBean>)tutorShowIntent.getSerializableExtra("tutorShowBeans");
		//根据类型，生成对象(Photo, Audio, Video)对应：PhotoShowFragment，AudioShowFragment, VideoShowFragment
		for(int i = 0; i < tutorShowBeans.size(); i++){
			TutorShowBean tutorShowBean = tutorShowBeans.get(i);
			int code = tutorShowBean.getCode();
			String id = tutorShowBean.getId();
			// The title is chosen here only for the starting item, because onPageSelected is not
			// yet registered.
			if(i == currentItem){
				if(Define.MeduimType.Photo.getCode() == code){
					setCustomTitle(R.string.show_photo);
				}else if(Define.MeduimType.Audio.getCode() == code){
					setCustomTitle(R.string.show_audio);
				}else if(Define.MeduimType.Vidoe.getCode() == code){
					setCustomTitle(R.string.show_video);
				}
			}
			// A bean whose code matches none of the three types adds no fragment.
			if(Define.MeduimType.Photo.getCode() == code){
				PhotoShowFragment photoShowFragment = new PhotoShowFragment();
				photoShowFragment.setCodeAndId(code, id);
				mBaseFragments.add(photoShowFragment);
			}else if(Define.MeduimType.Audio.getCode() == code){
				AudioShowFragment audioShowFragment = new AudioShowFragment();
				audioShowFragment.setCodeAndId(code, id);
				mBaseFragments.add(audioShowFragment);
			}else if(Define.MeduimType.Vidoe.getCode() == code){
				VideoShowFragment videoShowFragment = new VideoShowFragment();
				videoShowFragment.setCodeAndId(code, id);
				mBaseFragments.add(videoShowFragment);
			}
		}
		// The fragments are passed in the order their beans were read.
		MainVpAdapter tutorShowVpAdapter = new MainVpAdapter(getSupportFragmentManager(), mBaseFragments);
		vp_tutor_show.setAdapter(tutorShowVpAdapter);
		vp_tutor_show.setCurrentItem(currentItem);
		// Registered after setCurrentItem, so the initial selection does not go through
		// onPageSelected; the loop already set its title.
		vp_tutor_show.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// The page position is used directly as an index into the bean list.
		TutorShowBean tutorShowBean = tutorShowBeans.get(position);
		int code = tutorShowBean.getCode();
		if(Define.MeduimType.Photo.getCode() == code){
			setCustomTitle(R.string.show_photo);
		}else if(Define.MeduimType.Audio.getCode() == code){
			setCustomTitle(R.string.show_audio);
		}else if(Define.MeduimType.Vidoe.getCode() == code){
			setCustomTitle(R.string.show_video);
		}
	}

}
