/**
 * Empty class with no members; BaseCanvas holds references typed as it.
 */
public class Marker
{
}
