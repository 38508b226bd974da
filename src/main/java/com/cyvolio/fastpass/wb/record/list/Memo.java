/*
 * A memo batch record that holds the memo's size and text from the list response.
 */
package com.cyvolio.fastpass.wb.record.list;

public class Memo extends BatchInfo {

	public int size;
	public String content;

	public Memo() {

	}
}
