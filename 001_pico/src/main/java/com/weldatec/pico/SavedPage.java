package com.weldatec.pico;

import javax.microedition.rms.RecordStore;

/**
 * A saved page or message in the record store "Picop" (pages) or "Picom" (messages). The record
 * holds the type byte, the space-padded title in bytes 1..64 and the page response; the list
 * keeps only the title, and load() reads the whole record when the entry is opened.
 */
class SavedPage {
	int recordId;
	/** The title shown in the list. */
	String title;
	/** The record read by load(), or null. */
	byte[] data;

	SavedPage(int recordId, byte[] record) {
		this.recordId = recordId;
		if (record != null && record.length > 1) {
			title = new String(record, 1, Math.min(64, record.length - 1)).trim();
		} else {
			title = "";
		}
	}

	/** Reads the record from the store; data stays null when it cannot be read. */
	void load(String storeName) {
		data = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, false);
			data = store.getRecord(recordId);
		} catch (Exception ex) {
			data = null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {}
			}
		}
	}
}
