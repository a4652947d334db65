/*
 * Describes one navigation menu entry: a display flag, target URL, tagline, CSS class, new-tab
 * attribute text and optional child entries, with label, id and several flags read through its
 * MenuItemType. The three shorter constructors each delegate to the seven-argument one and leave
 * the arguments they omit null. Accessors that go through the type fall back to an empty string or
 * false when the type is null.
 */
package com.renvalor.entity;

import java.util.List;

public class MenuItem {
	
	private String cssClass;
	private MenuItemType menuItemType;
	private boolean display;
	private String targetURL;
	private String tagline;
	/**
	 * A non-null list, even an empty one, makes isSubMenu() true; setSubMenu(null) turns the entry
	 * back into a leaf.
	 */
	private List<MenuItem> subMenu;
	/**
	 * Held as raw attribute text rather than a flag, so it may be NEWTAB, NONE or any other string
	 * the caller passes.
	 */
	private String newTab;
	public static final String NONE = "";
	public static final String NEWTAB = "target=\"_blank\"";
	
public MenuItem(MenuItemType menuItemType, boolean display, String targetURL, String newTab){
		this(menuItemType, display, targetURL, null, newTab, null, null);
	}
/**
 * Same as the first constructor but also sets the tagline; subMenu and cssClass stay null.
 */
public MenuItem(MenuItemType menuItemType, boolean isDisplay, String targetURL, String newTab, String tagline){
	this(menuItemType, isDisplay, targetURL, null, newTab, tagline, null);
}
public MenuItem(MenuItemType menuItemType, boolean isDisplay, String targetURL, List<MenuItem> subMenu, String newTab, String cssClass){
	this(menuItemType, isDisplay, targetURL, subMenu, newTab, null, cssClass);
}	
public MenuItem(MenuItemType menuItemType, boolean display, String targetURL, List<MenuItem> subMenu, String newTab, String tagline, String cssClass){
	this.display = display;
	this.menuItemType = menuItemType;
	this.targetURL = targetURL;
	this.subMenu = subMenu;
	this.newTab = newTab;
	this.tagline = tagline;
	this.cssClass = cssClass;
}
public boolean display(){
	return this.display;
}
public String targetURL(){
	return this.targetURL;
}

/**
 * Reads the tagline field, which setcoolToolsTagline writes.
 */
public String coolToolsTagline(){
	return this.tagline;
}

public String newTab(){
	return this.newTab;
}

public String uiText(){
	return menuItemType != null ? menuItemType.uiText() : "";
}
public boolean isModal(){
	return menuItemType != null ? menuItemType.isModal() : Boolean.FALSE;
}

public String menuId(){
	return menuItemType != null ? menuItemType.menuId() : "";
}

public Boolean profileMenu(){
	return menuItemType != null ? menuItemType.profileMenu() : Boolean.FALSE;
}
public Boolean widget(){
	return menuItemType != null ? menuItemType.widget() : Boolean.FALSE;
}
public Boolean coolToolImages(){
	return menuItemType != null ? menuItemType.coolToolImages() : Boolean.FALSE;
}

public List<MenuItem> subMenu(){
	return this.subMenu;
}
public boolean isSubMenu(){
	return subMenu != null;
}

public MenuItemType type(){
	return this.menuItemType;
}
public void setTargetURL(String targetURL){
	this.targetURL = targetURL;
}

public void setcoolToolsTagline(String coolToolsTagline){
	this.tagline = coolToolsTagline;
}
public void setSubMenu(List<MenuItem> childMenuItems) {
	this.subMenu = childMenuItems;
}
public void setDisplay(boolean display) {
	this.display = display;
}
public void setNewTab(String newTab) {
	this.newTab = newTab;
}
public void setCssClass(String cssClass) {
	this.cssClass = cssClass;
}
public String cssClass() {
	return this.cssClass;
}
/**
 * Unlike uiText(), this returns null rather than an empty string when no type is set.
 */
public String toString() {
	return menuItemType != null ? menuItemType.uiText() : null;
}

}
