/*
 * A list of paths with a selected flag. The one-argument constructor marks the list selected, and
 * both constructors store the given list without copying it.
 */
package antivirus2018.booster.cleaner.model.event;

import java.util.ArrayList;

public class PathList {
	public ArrayList<String> paths;
	public boolean selected;
	
	public PathList(ArrayList<String> paths) {
		super();
		this.paths = paths;
		this.selected=true;
	}
	
	
	public PathList(ArrayList<String> paths, boolean selected) {
		super();
		this.paths = paths;
		this.selected = selected;
	}
	
	
}
