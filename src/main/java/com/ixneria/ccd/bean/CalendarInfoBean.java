/*
 * Holds four strings describing one calendar. toString joins them with labels, for example "id:3
 * name:work displayName:Work accountOwner:x".
 */
package com.ixneria.ccd.bean;

public class CalendarInfoBean {

    public String id;
    public String name;
    public String displayName;
    public String accountOwner;

    public CalendarInfoBean(String id, String name, String displayName, String accountOwner) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.accountOwner = accountOwner;
    }

    public String toString() {
        return "id:" + id + " name:" + name + " displayName:" + displayName + " accountOwner:" + accountOwner;
    }
}
