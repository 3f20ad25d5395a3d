/**
 * Single-method callback; LoaPanel implements apply to commit its chosen setting.
 */
public interface ApplyListener
{
	public void apply();
}
