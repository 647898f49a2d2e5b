/*
 * Runs one contact-list action for a nick, chosen by actionType. refresh opens the first prompt.
 * showAlert takes the user's answer for a given stage and sends NetRequests through host.session,
 * with this object as the response target. showScreen applies each response to ContactBook and
 * reports the result. Adding and renaming ask for text; blocking, unblocking and removing ask for
 * confirmation; block-and-remove asks twice and may send two requests whose replies arrive
 * separately. pendingRequests counts outstanding replies, so the confirmation alert appears only
 * after the last one.
 */
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class NickActionDialog extends ScreenController implements CommandHandler {
	private String nick;
	private String newNick;
	// 1 block, 2 unblock, 3 remove, 4 add, 5 rename, 6 block and remove
	private short actionType;
	/**
	 * Raised for each request sent in the multi-request flows and lowered for each reply to the
	 * block-and-remove flow; showScreen alerts only when it is 0 or less.
	 */
	public int pendingRequests;
	/**
	 * Combined result text for block-and-remove, built as replies arrive.
	 */
	private String resultMessage;
	private String[] messages;
	/**
	 * Sizes both messages and the request array used at stage 100.
	 */
	private static int requestSlots;

	static {
		requestSlots = 2;
	}

	public NickActionDialog(OzCommunicator communicator, Navigator navigator, short reqType, String reqId, String place) {
		super(communicator, navigator);
		newNick = "";
		pendingRequests = 0;
		resultMessage = null;
		actionType = 0;
		messages = new String[requestSlots];
		actionType = reqType;
		nick = reqId;
		// The place text is cut to labelWidth before going into the confirmation texts.
		String[] args = { PromptScreen.truncateText(place, MessengerMIDlet.labelWidth, 0) };
		if(actionType == 1)
			messages[0] = LangStrings.getFormattedString(1051, args);
		if(actionType == 2)
			messages[0] = LangStrings.getFormattedString(1052, args);
		if(actionType == 3)
			messages[0] = LangStrings.getFormattedString(1022, args);
		if(actionType == 6) {
			messages[0] = LangStrings.getFormattedString(1022, args);
			// The block question is left null when the nick is already blocked.
			messages[1] = ContactBook.isBlocked(nick) ? null : LangStrings.getString(85);
		}
	}

	public final void onCommand(Command command, BaseScreen displayable) {
		if(command == CommandMenu.doneCommand && displayable instanceof TimedAlert) {
			// Dismissing a result alert hands control back to the host screen.
			hostListener.refresh();
		}
	}

	public final void buildScreenContent() {
	}

	public final void refresh() {
		if(actionType == 4) {
			// A full contact book stops the add before any prompt is shown.
			if(ContactBook.isFull()) {
				OzCommunicator.showAlert(LangStrings.getString(1009), AlertType.ERROR, hostListener.getCurrentScreen());
				return;
			}
			int inputType = 2;
			if(Config.getBoolean((short)119)) {
				if(nick != null && nick.length() > 0) {
					// With setting 119 and a known nick, the prompt is skipped and showAlert runs
					// as if the user had confirmed at stage 0.
					showAlert(nick, -1, 0, true);
					return;
				}
				inputType = 0;
			}
			PromptScreen screen = new PromptScreen(host, this);
			String title = LangStrings.getString(1000);
			screen.showInput(inputType, title, nick);
			screen.refresh();
			return;
		} else if(actionType == 5) {
			PromptScreen screen = new PromptScreen(host, this);
			String title = LangStrings.getString(24);
			String prompt = LangStrings.getString(31);
			String defaultText = ContactBook.getAliasOrName(nick);
			screen.showTextInputWithTitle(title, prompt, defaultText, LangStrings.getString(39), 4, 130, false, null, 0, false, true);
			screen.refresh();
			return;
		} else {
			PromptScreen screen = new PromptScreen(host, this);
			if(actionType == 6) {
				// Stage 200 matches showAlert's branch that asks the second, blocking question;
				// stage 0 matches the branch that sends a single request.
				screen.showMessageScreen(null, messages[0], false, null, 200, false);
			} else {
				screen.showMessageScreen(null, messages[0], false, null, 0, false);
			}
			screen.refresh();
			return;
		}
	}

	public final void showScreen(boolean ok, Document info, int status) {
		if(ok) {
			String statusStr;
			// A missing or unparsable status counts as 200.
			int statusCode = Config.parseIntOr((statusStr = info.getStatus()), 200);
			// For removal, status 531 also counts as success, so the entry is still dropped
			// locally.
			if(Config.isSuccessCode(statusStr) || actionType == 3 && statusCode == 531) {
				String message = "";
				if(actionType == 1) {
					ContactBook.setBlocked(nick, true);
					message = LangStrings.getFormattedString(1049, new String[] { nick });
				}
				if(actionType == 2) {
					ContactBook.setBlocked(nick, false);
					message = LangStrings.getFormattedString(1050, new String[] { nick });
				}
				if(actionType == 3) {
					ContactBook.removeEntry(nick);
					message = LangStrings.getFormattedString(1007, new String[] { nick });
					host.session.dirty = true;
					if(host.contactListScreen != null)
						host.contactListScreen.selectItem(nick);
				}
				if(actionType == 6) {
					pendingRequests--;
					if(resultMessage == null)
						resultMessage = "";
					// status is the tag given to sendRequest: 400 for the block request and 500
					// for the removal.
					if(status == 400) {
						ContactBook.setBlocked(nick, true);
						message = LangStrings.getFormattedString(1049, new String[] { nick });
						// The first reply stores its own text; a second reply finds resultMessage
						// non-empty and replaces it with the combined string 76.
						if(resultMessage != "")
							resultMessage = LangStrings.getFormattedString(76, new String[] { nick });
						else
							resultMessage = message;
					} else if(status == 500) {
						ContactBook.removeEntry(nick);
						host.session.dirty = true;
						if(host.contactListScreen != null)
							host.contactListScreen.selectItem(nick);
						message = LangStrings.getFormattedString(1007, new String[] { nick });
						if(resultMessage != "")
							resultMessage = LangStrings.getFormattedString(76, new String[] { nick });
						else
							resultMessage = message;
					}
				}
				if(actionType == 4) {
					ContactBook.addEntry(nick);
					if(Config.isMode4()) {
						ContactBook.setBlocked(nick, false);
					}
					if(Config.getBoolean((short)119)) {
						// With setting 119 the alias comes from the server's reply rather than
						// from the typed text.
						newNick = resolveNick(info, nick);
					}
					ContactBook.setAlias(nick, newNick);
					host.session.requestInfo(nick);
					message = LangStrings.getFormattedString(1003, new String[] { newNick });
					host.session.dirty = true;
				}
				if(actionType == 5) {
					ContactBook.setAlias(nick, newNick);
					message = LangStrings.getFormattedString(1004, new String[] { newNick });
					host.session.dirty = true;
				}
				if(host.contactListScreen != null)
					host.contactListScreen.toggleItem(nick);
				// Nothing is shown while in the background, or while another reply of the pair is
				// still awaited.
				if(!SmsTransport.inBackground && pendingRequests <= 0)
					OzCommunicator.showAlert(resultMessage != null ? resultMessage : message, AlertType.CONFIRMATION, hostListener.getCurrentScreen());
				return;
			} else if(actionType == 4 && (statusCode == 531 || statusCode == 403)) {
				if(!SmsTransport.inBackground)
					OzCommunicator.showAlert(host.session.getErrorText(statusCode, (short)2), AlertType.ERROR, hostListener.getCurrentScreen());
				return;
			}
		}
		// A failed response of the block-and-remove flow counts too, so the other's alert still shows.
		if(actionType == 6)
			pendingRequests--;
		if(!SmsTransport.inBackground)
			showError();
	}

	// looks up the nick the server returned in "UN" for the given address
	private String resolveNick(Document document, String sourceAddress) {
		String nick = sourceAddress;
		try {
			// UN entries are either a bare address that doubles as its nick, or a two-element
			// vector of nick then address; they are searched from last to first.
			Vector unVector = (Vector)document.getValue("UN");
			for(int i = unVector.size(); i != 0; i--) {
				Object entry = unVector.elementAt(i - 1);
				String candidateNick, candidateAddr;
				if(entry instanceof String) {
					candidateAddr = candidateNick = (String)entry;
				} else {
					candidateNick = (String)((Vector)entry).elementAt(0);
					candidateAddr = (String)((Vector)entry).elementAt(1);
				}
				if(Config.sameAddress(candidateAddr, sourceAddress)) {
					nick = candidateNick;
					break;
				}
			}
		} catch(Exception e) {
		}
		// Any lookup failure leaves the given address as the nick; the result is normalized either
		// way.
		return Config.normalizeAddress(nick);
	}

	public final void showAlert(String input, int networkType, int stage, boolean accepted) {
		if(accepted) {
			NetRequest request = null;
			// Stage 0 sends one request for the action; stages 100, 200 and 300 belong to the
			// removal flows, and any other stage asks for an alias.
			if(stage == 0) {
				if(actionType == 1)
					request = NetRequest.createBlockEntityRequest(true, true, nick);
				if(actionType == 2)
					request = NetRequest.createBlockEntityRequest(true, false, nick);
				if(actionType == 3)
					request = NetRequest.createListManageRequest("RemoveNickList", host.session.getScreenName(), "", nick);
				if(actionType == 5) {
					newNick = input;
					request = NetRequest.createListManageRequest("AddNickList", host.session.getScreenName(), newNick, nick);
				}
				if(actionType == 4) {
					// In mode 4 a blocked address cannot be added; an info screen is shown
					// instead.
					if(Config.isMode4() && ContactBook.isBlocked(input)) {
						String inputMessage = LangStrings.getString(64);
						String errorKey = LangStrings.getString(72);
						ScreenManager.setScreen(PromptScreen.createInfo(errorKey, inputMessage, null, CommandMenu.doneCommand, this, false));
						return;
					}
					if(!Config.isMode4()) {
						nick = Config.normalizeAddress(input);
					}
					// With setting 119 the nick is always the normalized address, and the alias is
					// its user part (setting 122) or the whole address; otherwise the typed text
					// becomes the alias.
					if(Config.getBoolean((short)119)) {
						nick = Config.normalizeAddress(input);
						if(Config.getBoolean((short)122)) {
							newNick = Config.getUserPart(nick);
						} else {
							newNick = nick;
						}
					} else {
						newNick = input;
					}
					// Mode 3 appends the network label, so the duplicate check and the request
					// both use the labelled nick.
					if(Config.isMode3())
						nick += Config.getNetworkLabel(networkType);
					if(ContactBook.contains(nick)) {
						OzCommunicator.showAlert(LangStrings.getString(1012), AlertType.ERROR, hostListener.getCurrentScreen());
						return;
					}
					request = NetRequest.createListManageRequest("AddNickList", host.session.getScreenName(), newNick, nick);
				}
				if(request != null) {
					// A waiting alert is shown before the request goes out.
					ScreenManager.setScreen(PromptScreen.createAlert(null, LangStrings.getString(1037), null, this));
					host.session.sendRequest(request, this, 0, true);
					return;
				} else {
					// This action type sends no request here, so control returns to the host.
					hostListener.refresh();
					return;
				}
			} else {
				NetRequest[] requests;
				if(stage == 200) {
					PromptScreen promptScreen = new PromptScreen(host, this);
					promptScreen.showSaveScreen(null, messages[1], false, null, 300, false);
					promptScreen.refresh();
					return;
				} else if(stage == 300) {
					ScreenManager.setScreen(PromptScreen.createAlert(null, LangStrings.getString(1037), null, this));
					NetRequest pairRequest = NetRequest.createBlockEntityRequest(true, true, nick);
					NetRequest removeRequest = NetRequest.createListManageRequest("RemoveNickList", host.session.getScreenName(), "", nick);
					// Block and removal go out together, tagged 400 and 500 so showScreen can tell
					// their replies apart.
					host.session.sendRequest(pairRequest, this, 400, true);
					host.session.sendRequest(removeRequest, this, 500, true);
					pendingRequests += 2;
					return;
				} else if(stage == 100) {
					requests = new NetRequest[requestSlots];
					ScreenManager.setScreen(PromptScreen.createAlert(null, LangStrings.getString(1037), null, this));
					// networkType 1 sends a block and a removal, tagged 0 and 1; other networks
					// send only the removal, tagged 1.
					if(networkType == 1) {
						requests[0] = NetRequest.createBlockEntityRequest(true, true, nick);
						requests[1] = NetRequest.createListManageRequest("RemoveNickList", host.session.getScreenName(), "", nick);
					} else {
						requests[0] = NetRequest.createListManageRequest("RemoveNickList", host.session.getScreenName(), "", nick);
						requests[1] = null;
					}
					for(int i = 0; i < requests.length; i++) {
						if(requests[i] != null) {
							host.session.sendRequest(requests[i], this, networkType != 1 ? 1 : i, true);
							pendingRequests++;
						}
					}
					return;
				} else {
					// Any other stage stores the normalized address and asks for its alias.
					nick = Config.normalizeAddress(input);
					PromptScreen promptScreen = new PromptScreen(host, this);
					String title = LangStrings.getString(1000);
					String prompt = LangStrings.getString(31);
					String defaultText = ContactBook.getAliasOrName(nick);
					promptScreen.showTextInputWithTitle(title, prompt, defaultText, LangStrings.getString(39), 524288, 130, false, null, 0, false, true);
					promptScreen.refresh();
					return;
				}
			}
		} else {
			// Declining the block question still removes the contact, as a single request tagged
			// 500.
			if(stage == 300) {
				ScreenManager.setScreen(PromptScreen.createAlert(null, LangStrings.getString(1037), null, this));
				NetRequest removeRequest = NetRequest.createListManageRequest("RemoveNickList", host.session.getScreenName(), "", nick);
				host.session.sendRequest(removeRequest, this, 500, true);
				pendingRequests++;
				return;
			} else {
				hostListener.refresh();
				return;
			}
		}
	}
}
