/**
 * Declares no members of its own; everything comes from MessengerMIDlet.
 */
public class Messenger extends MessengerMIDlet {
}
