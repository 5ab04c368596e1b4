/*
 * Sorts a list of DuplicatableApplication in place by the date string each element carries. The
 * strings are parsed as yyyy/MM/dd'T'HH:mm:ss in Asia/Tokyo time. compareByDate builds one
 * formatter and an anonymous comparator, and multiplies every comparator result by order, so the
 * two wrappers only choose the direction.
 */
package com.aldatix.android.manager.util;

import com.aldatix.android.manager.entity.DuplicatableApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AppComparators {

	private AppComparators() {
	}

	/**
	 * DuplicatableApplication のリストを日時でソートする。
	 * 日時を取得できない要素は最も古いものとして扱う。
	 * 
	 * @param list : ソート対象のリスト
	 * @param order : 昇順の場合: 1, 降順の場合: -1
	 */
	public static void compareByDate(List<DuplicatableApplication> list, final int order) {

		/* 2009/10/20T13:15:30形式でパースする */
		final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

		Collections.sort(list, new Comparator<DuplicatableApplication>() {
			@Override
			public int compare(DuplicatableApplication object1, DuplicatableApplication object2) {
				// Null elements and, below, unparseable dates rank as oldest before the sign is
				// applied, so with order -1 they move to the end of the list.
				if (object1 == null) {
					return (object2 == null) ? 0 * order : -1 * order;
				} else if (object2 == null) {
					return 1 * order;
				}
				Date d1 = null;
				try {
					d1 = format.parse(object1.getDate());
				} catch (ParseException e) {
				}
				Date d2 = null;
				try {
					d2 = format.parse(object2.getDate());
				} catch (ParseException e) {
				}
				if (d1 == null) {
					return (d2 == null) ? 0 * order : -1 * order;
				} else if (d2 == null) {
					return 1 * order;
				}
				// Date.compareTo returns -1, 0 or 1, so multiplying by -1 reverses ascending into
				// descending without overflow.
				return d1.compareTo(d2) * order;
			}
		});
	}

	/**
	 * 日時で降順にソートする。 (最新)
	 * 
	 * @param list
	 */
	public static void compareByDateDesc(List<DuplicatableApplication> list) {
		compareByDate(list, -1);
	}

	/**
	 * 日時で昇順にソートする。(最古)
	 * 
	 * @param list
	 */
	public static void compareByDateAsc(List<DuplicatableApplication> list) {
		compareByDate(list, 1);
	}
}
