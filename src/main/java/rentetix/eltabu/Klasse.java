/*
 * Plain data holder for an id, a name, a year text and a second id.
 */
package rentetix.eltabu;

public class Klasse
{
	int id;
	String name;
	String jahr;
	int sid;

	public Klasse(int id, String name, String jahr, int sid)
	{
		this.id = id;
		this.name = name;
		this.jahr = jahr;
		this.sid = sid;
	}
}
