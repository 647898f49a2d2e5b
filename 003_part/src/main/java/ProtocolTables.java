/**
 * Code/name pairs of the CIR methods: the short code ImSession.applySettings knows, then the
 * SupportedCIRMethod name the server sends.
 */
public final class ProtocolTables {
	public static final String[] cirMethods = {
		"ST", "STCP",
		"SS", "SSMS",
		"SU", "SUDP",
		"WU", "WAPUDP",
		"WS", "WAPSMS"
	};
}
