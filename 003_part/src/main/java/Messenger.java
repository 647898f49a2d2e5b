/**
 * Declares no members of its own; everything comes from Config2.
 */
public class Messenger extends Config2 {
}
