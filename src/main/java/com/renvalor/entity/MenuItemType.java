/*
 * Menu entries with their UI text, menu id and display flags, read through same-named accessors.
 */
package com.renvalor.entity;

public enum MenuItemType {
	MY_PROFILE("My Profile", false, "my-profile", true, false, false);

	private String uiText;
	private boolean isModal;
	private String menuId;
	private boolean profileMenu;
	private boolean widget;
	private boolean coolToolImages;

	/**
	 * Arguments map in order to uiText, isModal, menuId, profileMenu, widget and coolToolImages,
	 * so MY_PROFILE is a non-modal profile-menu entry that is neither a widget nor uses
	 * coolToolImages.
	 */
	private MenuItemType(String uiText, boolean isModal, String menuId, boolean profileMenu, boolean widget, boolean coolToolImages) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
		this.profileMenu = profileMenu;
		this.widget = widget;
		this.coolToolImages = coolToolImages;
	}

	public String uiText() {
		return uiText;
	}

	public boolean isModal() {
		return isModal;
	}

	public String menuId() {
		return menuId;
	}

	public boolean profileMenu() {
		return profileMenu;
	}

	public boolean widget() {
		return widget;
	}

	public boolean coolToolImages() {
		return coolToolImages;
	}
}
