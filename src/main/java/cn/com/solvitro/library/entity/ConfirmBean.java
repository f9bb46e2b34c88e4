/*
 * Serializable holder for the index of the button chosen in a confirm dialog.
 */
package cn.com.solvitro.library.entity;

import java.io.Serializable;

public class ConfirmBean implements Serializable {
	/**
	 * Boxed, so it stays null until a button index is set.
	 */
	protected Integer buttonIndex;

	public Integer getButtonIndex() {
		return buttonIndex;
	}

	public void setButtonIndex(Integer buttonIndex) {
		this.buttonIndex = buttonIndex;
	}
	
}
