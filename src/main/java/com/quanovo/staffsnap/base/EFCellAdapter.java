/*
 * List adapter that packs a flat sequence of items into rows: one CellDatas per row, each with as
 * many slots as cell_ids has entries. addDatas fills the last row's free slots first, then opens
 * new rows. A parallel flat list keeps every item in insertion order for indexOf and counts. clear
 * empties both.
 */
package com.quanovo.staffsnap.base;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class EFCellAdapter<T> extends ArrayAdapter<EFCellAdapter.CellDatas<T>>
{

// ----------------------------------------------------
// Data Members
// ----------------------------------------------------

	private int[] cell_ids;
	/**
	 * Flat list of every added item, kept in step with the rows by addDatas and clear. getDatas
	 * returns this list itself.
	 */
	private ArrayList<T> datas = new ArrayList<T>();
	
	public static class CellDatas<T> {
		private int mNumColumns;
		private T[] cellDatas;
		/**
		 * Append position: plain appends write at mNum and are refused once it reaches
		 * mNumColumns.
		 */
		private int mNum = 0;
		public CellDatas(int numColumns) {
			mNumColumns = numColumns;
			cellDatas = (T[])new Object[numColumns];
			mNum = 0;
		}
		public boolean checkCellData() {
			return (mNum < mNumColumns) ? true:false;
		}
		public boolean checkCellData(int index) {
			// 範囲内かつ空いている場合のみ設定可能
			if (index < mNumColumns && cellDatas[index] == null) {
				return true;
			}
			return false;
		}
		public boolean setCellData(T data) {
			boolean ret;
			if (checkCellData()) {
				cellDatas[mNum] = data;
				mNum++;
				ret = true;
			}else{
				ret = false;
			}
			return ret;
		}
		/**
		 * With replace, any in-range slot is overwritten; otherwise only an empty slot is filled.
		 * mNum moves to i+1 when i is at or past it. For example, with 3 columns, setCellData(x,
		 * 2, false) on an empty row makes mNum 3, and later plain appends are refused while slots
		 * 0 and 1 stay null.
		 */
		public boolean setCellData(T data, int i, boolean replace) {
			boolean ret;
			if (replace) {
				if (i < mNumColumns) {
					cellDatas[i] = data;
					if (mNum <= i) {
						mNum = i+1; 
					}
					ret = true;
				}else{
					ret = false;
				}
			}else{
				if (checkCellData(i)) {
					cellDatas[i] = data;
					if (mNum <= i) {
						mNum = i+1; 
					}
					ret = true;
				}else{
					ret = false;
				}
			}
			return ret;
		}
		public T getCellData(int i) {
			T data;
			data = cellDatas[i];
			return data;
		}
		public T[] getCellDatas() {
			return cellDatas;
		}
	}
	
	
// ----------------------------------------------------
// Constructors
// ----------------------------------------------------

	/**
	 * CONSTRUCTOR
	 * 
	 * @param context
	 * @param textViewResourceId
	 * @param cell_ids
	 */
	public EFCellAdapter(Context context, int textViewResourceId, int[] cell_ids) {
		super(context, textViewResourceId);
		this.cell_ids = cell_ids;
	}

// ----------------------------------------------------
// Public Methods
// ----------------------------------------------------
	/**
	 * １つDATAを追加
	 * @param data
	 */
	public void addData(T data){
		List<T> add_datas = new ArrayList<T>();
		add_datas.add(data);
		addDatas(add_datas);
	}
	
	/**
	 * データ（リスト）を追加
	 * @param add_datas
	 */
	public void addDatas(List<T> add_datas){
		CellDatas<T> celldatas = null;
		// Reuses the last row only if it still has room. A full last row is set to null so the
		// loop opens a new one.
		if (getCount() > 0) {
			celldatas = (CellDatas<T>)getItem(getCount() - 1);
			if (celldatas != null) {
				boolean isEnable = celldatas.checkCellData();
				if (!isEnable) {
					celldatas = null;
				}	
			}
		}
		
		for (T d : add_datas) {
			// For example, with 3 columns and a last row holding 2 items, adding 4 items puts 1 in
			// that row and 3 in a new row.
			if (celldatas == null || !celldatas.checkCellData()) {
				celldatas = new CellDatas<T>(cell_ids.length);
				add(celldatas);
			}
			celldatas.setCellData(d);
			datas.add(d);
		}
	}
	
	/**
	 * データ（リスト）をクリア
	 */
	@Override
	public void clear() {
		super.clear();
		datas.clear();
	}
	
	/**
	 * データ（リスト）を返す
	 */
	public ArrayList<T> getDatas() {
		return datas;
	}
	
	public void setDatas(ArrayList<T> add_datas) {
		// clear()で消えないよう複製してから追加する
		List<T> new_datas = new ArrayList<T>(add_datas);
		clear();
		addDatas(new_datas);
	}
	
	/**
	 * データの位置を返す
	 * @param target
	 * @return
	 */
	public int indexOf(T target) {
		return datas.indexOf(target);
	}
	
	/**
	 * データ数を返す
	 * @return
	 */
	public int getDatasCount() {
		return datas.size();
	}
	



}
