/*
 * A bulletin record with public fields; BulletinListAdapter shows its title and date.
 */
package com.evnono.model;

public class Bulletin {
    public int id;
    public String title;
    public String date;
    public String content;
}
