/*
 * Holds one HierarchyLogic per level of a job's ordered hierarchies, loaded through HierarchyDao,
 * and tracks which level the drill-down is showing. The fresh constructor builds one logic per
 * level starting at level 0. The restore constructor pairs each saved selection with the hierarchy
 * at the same position and resumes at the given level. goToNextHierarchy moves forward,
 * getPreviousHierarchyLogic moves back, and getSelectedHierarchyFromDrillDownDataList exports the
 * selections in the form the restore constructor accepts.
 */
package org.aldevan.taro.logic.navigation;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.dao.HierarchyDao;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.logic.hierarchy.HierarchyLogic;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;

public class DrillDownNavigationLogic {

	private List<HierarchyLogic> mHierarchiesLogic = new ArrayList<HierarchyLogic>();
	private List<List<HierarchyItemDto>> mOrderedHierarchies;
	/**
	 * Zero-based index used for both mOrderedHierarchies and mHierarchiesLogic.
	 */
	private int mCurrentHierarchiesLevel;

	
	/**
	 * Constructor used when you want to restore DrillDown views from previous instances.
	 */
	public DrillDownNavigationLogic(JobItemDto jobItemDto, List<SelectedHierarchyFromDrillDownData> selectedHierarchyFromDrillDownDataList, int hierarchiesLevel) {
		HierarchyDao hierarchyDao = new HierarchyDao();
		mOrderedHierarchies = hierarchyDao.getHierarchiesAsOrderedList(jobItemDto);
		mCurrentHierarchiesLevel = 0;
		// When the job has no hierarchies, the logic list stays empty and the level stays 0.
		if (hasHierarchy()) {
			if(selectedHierarchyFromDrillDownDataList == null){
				for(int level = 0; level < mOrderedHierarchies.size(); level++ ){
					mHierarchiesLogic.add(new HierarchyLogic(mOrderedHierarchies.get(level)));
				}
			}else{
				// Builds one logic per saved entry, so the saved list must not be longer than the
				// number of ordered hierarchies.
				for(SelectedHierarchyFromDrillDownData selectedHierarchyFromDrillDownData : selectedHierarchyFromDrillDownDataList){
					int index = selectedHierarchyFromDrillDownDataList.indexOf(selectedHierarchyFromDrillDownData);	
					mHierarchiesLogic.add(new HierarchyLogic(mOrderedHierarchies.get(index),selectedHierarchyFromDrillDownDataList.get(index)));
				}
				// The level argument is applied only on restore, and the fresh path always starts
				// at 0.
				mCurrentHierarchiesLevel = hierarchiesLevel;
			}
		}
	}
	
	/**
	 * Constructor used when you want to populate the drillDown views for the first time.
	 */
	public DrillDownNavigationLogic(JobItemDto jobItemDto) {
		this(jobItemDto, null, 0);
	}

	public final boolean hasNoHierarchy() {
		return mOrderedHierarchies.isEmpty();
	}
	
	public final boolean hasHierarchy() {
		return !hasNoHierarchy();
	}
	
	public boolean isFirstHierarchy() {
		return mCurrentHierarchiesLevel == 0;
	}
	
	public boolean isLastHierarchy(){
		// With a single hierarchy, level 0 is both the first and the last.
		return mCurrentHierarchiesLevel == mOrderedHierarchies.size() - 1;
	}
	
	/**
	 * There is no bounds check, so callers check isLastHierarchy before advancing.
	 */
	public void goToNextHierarchy(){
		mCurrentHierarchiesLevel += 1;
	}
	
	public HierarchyLogic getCurrentHierarchyLogic(){
		return mHierarchiesLogic.get(mCurrentHierarchiesLevel);
	}
	
	public HierarchyLogic getPreviousHierarchyLogic(){
		// Decrements the level before reading, so this call also moves back one step: at level 2
		// it returns the logic at index 1 and leaves the level at 1.
		return mHierarchiesLogic.get(mCurrentHierarchiesLevel -= 1);
	}
	
	public List<HierarchyLogic> getHierarchyLogicList(){
		// Returns the internal list itself, not a copy.
		return mHierarchiesLogic;
	}
	
	/**
	 * One entry per level, in level order, matching what the restore constructor expects.
	 */
	public List<SelectedHierarchyFromDrillDownData> getSelectedHierarchyFromDrillDownDataList(){
		List<SelectedHierarchyFromDrillDownData> selectedHierarchyFromDrillDownDataList = new ArrayList<SelectedHierarchyFromDrillDownData>();
		
		for(HierarchyLogic hierarchyLogic : mHierarchiesLogic){
			selectedHierarchyFromDrillDownDataList.add(hierarchyLogic.getSelectedHierarchyData());
		}
		
		return selectedHierarchyFromDrillDownDataList;
	}
	
	public int getHierarchiesLevel(){
		return mCurrentHierarchiesLevel;
	}
		
	public List<List<HierarchyItemDto>> getOrderedHierarchies() {
		return mOrderedHierarchies;
	}
	
}
