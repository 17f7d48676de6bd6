/*
 * A mutable pair of two public strings, first and second.
 */
package antivirus2018.booster.cleaner.model.event;

public class NamePair {

	public String first, second;

	public NamePair(String first, String second) {
		this.first = first;
		this.second = second;
	}

}
