/*
 * One entry of the group's shows list, filled by ShellUtils.getAllShows. Missing fields are empty
 * strings.
 */
package com.talnora.android.followme;

/** A show of a multi-show app's group. */
public class FMShow {
	public String abbreviation;
	public String name;
}
