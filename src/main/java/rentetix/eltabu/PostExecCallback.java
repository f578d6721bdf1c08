/*
 * One-method callback; whoever holds it decides when doIt runs.
 */
package rentetix.eltabu;

public interface PostExecCallback 
{
	void doIt();
}
