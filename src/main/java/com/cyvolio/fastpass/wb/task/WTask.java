/*
 * Shared by walkbox tasks so callers can cancel them without knowing their type.
 */
package com.cyvolio.fastpass.wb.task;

public interface WTask {
	boolean cancel();
}
