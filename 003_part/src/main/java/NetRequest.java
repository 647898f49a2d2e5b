/*
 * Holds one outgoing request as a type code plus string, int, boolean and object argument arrays,
 * which the static factories fill in a fixed order. encode picks a message builder from encType
 * and calls the builder method for the type, unpacking the arrays in that same order. For encType
 * 2 it then converts the result to WBXML, returning null if that step throws. Each request carries
 * an id. Types 0 and 22 take it from their first string; all others get it from a stored counter
 * that generateId advances.
 */
import java.util.Random;

public final class NetRequest {
	public short type;
	private String[] args;
	private Object[] objArgs;
	private int[] intArgs;
	private boolean[] flags;
	public String requestId;

	private NetRequest() {
	}

	private NetRequest(short type2, String[] stringParams, int[] intParams, boolean[] boolParams, Object[] objParams) {
		type = type2;
		args = stringParams;
		intArgs = intParams;
		flags = boolParams;
		objArgs = objParams;
		// Types 0 and 22 reuse a non-empty first string as the id; an empty one falls back to a
		// new id, as every other type does.
		if(isValidType(type) && stringParams != null && stringParams.length > 0 && stringParams[0].length() > 0) {
			requestId = stringParams[0];
		} else {
			requestId = generateId();
		}
	}

	public final byte[] encode(short encType) {
		byte[] data = null;
		ProtocolMessage builder = null;
		// Any nonzero encType uses WvMessageBuilder, including 2, whose output is converted
		// further below.
		if(encType != 0) {
			builder = new WvMessageBuilder(requestId);
		} else {
			builder = new DefaultMessageBuilder(requestId);
		}
		// Each case must read the arrays in the order its factory filled them; a type with no
		// case, such as 17, leaves data null.
		switch(type) {
			default:
				break;

			case 0: // createStatusResponse
				data = builder.buildStatusResponse(args[0]);
				break;

			case 1: // createLoginRequest
				data = builder.buildLoginRequest(args[0], args[1], args[2], args[3], args[4], args[5]);
				break;

			case 2: // createLogoutRequest
				data = builder.buildLogoutRequest(flags[0]);
				break;

			case 3: // createPresenceAuthRequest
				data = builder.buildPresenceAuthUser(args[0], flags[0]);
				break;

			case 4: // createGetListRequest
				data = builder.buildGetListRequest();
				break;

			case 5: // createKeepAliveRequest
				data = builder.buildKeepAliveRequest(args[0]);
				break;

			case 6: // createPollingRequest
				data = builder.buildPollingRequest(args[0]);
				break;

			case 7: // createServiceRequest
				data = builder.buildServiceRequest();
				break;

			case 8: // createCapabilityRequest
				data = builder.buildClientCapabilityRequest();
				break;

			case 15: // createUpdatePresenceRequest
				// args[5] holds the factory's parameter g, so it is passed between flags[0] and
				// flags[1], as in the factory's signature.
				data = builder.buildUpdatePresenceRequest(args[0], args[1], args[2], args[3], args[4], flags[0], args[5], flags[1], flags[2], flags[3]);
				break;

			case 13: // createListManageRequest
				data = builder.buildListManageRequest(args[0], args[1], args[2], args[3]);
				break;

			case 14: // createCreateListRequest
				data = builder.buildCreateListRequest(args[0]);
				break;

			case 9:
				// Search requests also read intArgs, and case 11 reads objArgs[0] as a String
				// array.
				data = builder.buildSearchRequest(args[0], args[1], intArgs[0], args[2], intArgs[1]);
				break;

			case 18: // createGetPresenceRequest
				data = builder.buildGetPresenceRequest(args[0], args[1]);
				break;

			case 19: // createSendMessageRequest
				data = builder.buildSendMessageRequest(args[0], args[1], args[2], args[3], args[4]);
				break;

			case 10:
				data = builder.buildStopSearchRequest(args[0]);
				break;

			case 20: // createGetBlockedListRequest
				data = builder.buildGetBlockedListRequest();
				break;

			case 21: // createBlockEntityRequest
				data = builder.buildBlockEntityRequest(flags[0], flags[1], args[0]);
				break;

			case 22: // createMessageDelivered
				data = builder.buildMessageDelivered(args[0], args[1]);
				break;

			case 11:
				data = builder.buildInviteRequest(args[0], args[1], args[2], (String[])objArgs[0], args[3]);
				break;

			case 12:
				data = builder.buildInviteUserResponse(args[0], args[1], args[2], args[2], flags[0]);
				break;
		}
		if (encType == 2) {
			try {
				// The builder's bytes pass through Config.decode and are re-encoded as WBXML with
				// the configured encoding; any exception yields null rather than a partial
				// message.
				data = WbxmlConverter.encode(Config.decode(data), Config.getEncoding());
			} catch (Exception exception) {
				data = null;
			}
		}
		return data;
	}

	/**
	 * Each factory fixes the type code and the argument layout that the matching case in encode
	 * reads.
	 */
	public static final NetRequest createStatusResponse(String text) {
		String[] args = { text };
		return new NetRequest((short) 0, args, null, null, null);
	}

	public static final NetRequest createLoginRequest(String a, String b, String c, String d, String e, String f) {
		String[] args = { a, b, c, d, e, f };
		return new NetRequest((short) 1, args, null, null, null);
	}

	public static final NetRequest createLogoutRequest(boolean flag) {
		boolean[] flags = { flag };
		return new NetRequest((short) 2, null, null, flags, null);
	}

	public static final NetRequest createPresenceAuthRequest(String text, boolean flag) {
		String[] args = { text };
		boolean[] flags = { flag };
		return new NetRequest((short) 3, args, null, flags, null);
	}

	public static final NetRequest createGetListRequest() {
		return new NetRequest((short) 4, null, null, null, null);
	}

	public static final NetRequest createKeepAliveRequest(String text) {
		String[] args = { text };
		return new NetRequest((short) 5, args, null, null, null);
	}

	public static final NetRequest createPollingRequest(String text) {
		String[] args = { text };
		return new NetRequest((short) 6, args, null, null, null);
	}

	public static final NetRequest createServiceRequest() {
		return new NetRequest((short) 7, null, null, null, null);
	}

	public static final NetRequest createCapabilityRequest() {
		return new NetRequest((short) 8, null, null, null, null);
	}

	public static final NetRequest createListManageRequest(String a, String b, String c, String d) {
		String[] args = { a, b, c, d };
		return new NetRequest((short) 13, args, null, null, null);
	}

	public static final NetRequest createCreateListRequest(String param1) {
		String[] args = { param1 };
		return new NetRequest((short) 14, args, null, null, null);
	}

	public static final NetRequest createUpdatePresenceRequest(String a, String b, String c, String d, String e,
			boolean f1, String g, boolean f2, boolean f3, boolean f4) {
		String[] args = { a, b, c, d, e, g };
		boolean[] flags = { f1, f2, f3, f4 };
		return new NetRequest((short) 15, args, null, flags, null);
	}

	public static final NetRequest createRequest17(String a, String b) {
		String[] args = { a, b };
		return new NetRequest((short) 17, args, null, null, null);
	}

	public static final NetRequest createGetPresenceRequest(String a, String b) {
		String[] args = { a, b };
		return new NetRequest((short) 18, args, null, null, null);
	}

	public static final NetRequest createSendMessageRequest(String a, String b, String c, String d, String e) {
		String[] args = { a, b, c, d, e };
		return new NetRequest((short) 19, args, null, null, null);
	}

	public static final NetRequest createGetBlockedListRequest() {
		return new NetRequest((short) 20, null, null, null, null);
	}

	public static final NetRequest createBlockEntityRequest(boolean flag1, boolean flag2, String param) {
		String[] args = { param };
		boolean[] flags = { flag1, flag2 };
		return new NetRequest((short) 21, args, null, flags, null);
	}

	public static final NetRequest createMessageDelivered(String a, String b) {
		String[] args = { a, b };
		return new NetRequest((short) 22, args, null, null, null);
	}

	/**
	 * Only these two types take their id from the caller.
	 */
	public static final boolean isValidType(short type) {
		return type == 0 || type == 22;
	}

	// stored counter cycling 1..999; seeded from a random number when unset
	private static synchronized String generateId() {
		int rval;
		// A stored value above 0 continues the sequence: 41 becomes 42, and 999 wraps to 1.
		if((rval = Config.getInt((short)2)) > 0){
			if(rval < 999 ) {
				rval++;
			} else{
				rval = 1;
			}
		} else{
			Random rnd = new Random();
			// A random value strictly between -1000 and 1000 is kept; otherwise the last three
			// digits are kept, less 500 when above 500: 1234567 gives 567, then 67. A value
			// below 1 becomes 1, the start of the stored sequence.
			if((rval = rnd.nextInt()) < 1000 && rval > -1000 || (rval = Integer.parseInt(Integer.toString(rval).substring(Integer.toString(rval).length() - 3))) <= 500){
				
			}else{
				rval -= 500;
			}
			if(rval < 1)
				rval = 1;
		}
		// Stored back so the next call continues from this value.
		Config.setInt((short)2, rval);
		return Integer.toString(rval);
	}

	public static final String encodeString(String xml) {
		return WbxmlConverter.escapeXml(xml);
	}
}
