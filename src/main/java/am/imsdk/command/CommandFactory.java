/*
 * Turns the numeric command type of an incoming push into a fresh handler object for it.
 * findPushCommand resolves the number to a CommandType with fromCode, uses that constant's ordinal
 * to index the table from getCmdTypeOrdinals, and switches on the label stored there. Only four
 * labels produce a handler; every other type yields null. The table is built on first use and kept
 * in a static field, and the factory itself is a lazily created singleton reached through
 * getInstance.
 */
package am.imsdk.command;

import am.imsdk.command.message.PushSystemMsg;
import am.imsdk.command.message.TeamMsgHandler;
import am.imsdk.command.message.UserMsgHandler;
import am.imsdk.command.user.LoginConflictPush;
import am.imsdk.t.DTLog;
import im.socket.BasePushHandler;
import im.socket.DTSocket;

/** 用来找到对应的推送处理类*/
public final class CommandFactory extends DTSocket {

	/**
	 * Lookup table from CommandType ordinal to the fixed case labels used in findPushCommand.
	 * getCmdTypeOrdinals builds it once, on first use.
	 */
	private static int[] cmdTypeOrdinals;

	/**
	 * Returns a new handler on every call, so no handler state carries over between pushes. A code
	 * of 0 is rejected before lookup, and a code fromCode does not recognise gives null. Example:
	 * for IM_PUSH_CMD_IM_USER_MSG the table slot holds 40, so a UserMsgHandler comes back. For
	 * IM_CMD_USER_LOGIN the slot holds 8, which has no case, so a warning is logged and null is
	 * returned.
	 */
	@Override
	public final BasePushHandler findPushCommand(int cmdTypeValue) {

		if(cmdTypeValue == 0){
			DTLog.e("cmdTypeValue == 0");
			return null;
		}
		
		CommandType cmdType = CommandType.fromCode(cmdTypeValue);
		if(cmdType == null){
			DTLog.e("cmdType == null");
			return null;
		}
		
		// A type whose table slot was never filled reads as 0, and 0 also falls to the default
		// branch.
		switch (getCmdTypeOrdinals()[cmdType.ordinal()]) {
			case 21: 
				return new LoginConflictPush();
			case 39://IM_PUSH_CMD_IM_SYSTEM_MSG 
				return new PushSystemMsg();
			case 40:
				return new UserMsgHandler();
			case 41:
				return new TeamMsgHandler();
			default:
				DTLog.w("cmdType="+cmdType);
				return null;
		}
		
	}

	/**
	 * The unsynchronized null check skips the lock once the instance exists. The second check
	 * inside the lock stops two threads that both saw null from each creating one. The return type
	 * is DTSocket, so callers reach findPushCommand through that type.
	 */
	public static DTSocket getInstance() {
		if (sSingleton == null) {
			synchronized (CommandFactory.class) {
				if (sSingleton == null) {
					sSingleton = new CommandFactory();
				}

			}
		}
		return sSingleton;
	}

	
	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private CommandFactory(){}
	
	
	/**
	 * Builds an array sized to CommandType.values(), with each constant's ordinal slot holding the
	 * case label that findPushCommand switches on; for example, the slot for
	 * IM_PUSH_CMD_USER_LOGIN_CONFLICT gets 21. Slots left unset stay 0. Each assignment has its
	 * own try, so a NoSuchFieldError for a constant absent from the CommandType loaded at run time
	 * skips only that entry and does not abort the whole build.
	 */
	private static int[] getCmdTypeOrdinals() {
		int[] cmdTypeOrdinal = cmdTypeOrdinals;
		if (cmdTypeOrdinal != null)
			return cmdTypeOrdinal;
		// Labels 1 to 47 are each assigned to exactly one constant, so a slot value identifies a
		// single constant; only 21, 39, 40 and 41 have cases.
		cmdTypeOrdinal = new int[CommandType.values().length];
		try{
			cmdTypeOrdinal[CommandType.IM_CMD_AROUND_GET_AROUND_USER_LOCATION.ordinal()] = 22;
		}catch (NoSuchFieldError ignored) {}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_AROUND_SYSTEM.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_CHECK_CID.ordinal()] = 14;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_COMMU_CREAT_COMM.ordinal()] = 43;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_COMMU_CREAT_TOPIC.ordinal()] = 42;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_COMMU_DELETE.ordinal()] = 45;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_COMMU_OPT.ordinal()] = 44;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_COMMU_OPT_CANCEL.ordinal()] = 46;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_IM_SEND_TEAM_MSG.ordinal()] = 35;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_IM_SEND_USER_MSG.ordinal()] = 34;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_IM_SYSTEM.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_IM_SYSTEM_MSG_RECEIVED.ordinal()] = 36;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_IM_TEAM_MSG_RECEIVED.ordinal()] = 38;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_IM_USER_MSG_RECEIVED.ordinal()] = 37;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_PUSH_OFFSET.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_SERVICE_GET_INFO.ordinal()] = 47;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_TEAM_ADD_MEMBER.ordinal()] = 28;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_TEAM_ADD_MEMBER_2_WB.ordinal()] = 31;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_TEAM_CREATE.ordinal()] = 23;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_TEAM_DELETE.ordinal()] = 24;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_TEAM_DEL_MEMBER_FROM_WB.ordinal()] = 32;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_TEAM_GET_ALL.ordinal()] = 26;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_TEAM_GET_INFO.ordinal()] = 25;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_TEAM_GET_MEMBERS.ordinal()] = 30;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_TEAM_GET_MEMBER_FROM_WB.ordinal()] = 33;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_TEAM_REMOVE_MEMBER.ordinal()] = 29;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_TEAM_SET_INFO.ordinal()] = 27;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_TEAM_SYSTEM.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_GET_APP_INFO.ordinal()] = 16;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_GET_CUSTOMER_SERVICE_INFO.ordinal()] = 20;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_GET_CUSTOMER_SERVICE_LIST.ordinal()] = 19;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_GET_INFO.ordinal()] = 11;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_GET_SETUP_ID.ordinal()] = 17;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_GET_UID.ordinal()] = 12;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_HELLO.ordinal()] = 6;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_LOGIN.ordinal()] = 8;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_MODIFY_PASSWORD.ordinal()] = 13;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_PURE.ordinal()] = 15;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_REGISTER.ordinal()] = 7;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_SET_DEVICE_TOKEN.ordinal()] = 9;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_SET_INFO.ordinal()] = 10;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_SET_SETUP_ID.ordinal()] = 18;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_CMD_USER_SYSTEM.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_PUSH_CMD_IM_SYSTEM_MSG.ordinal()] = 39;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_PUSH_CMD_IM_TEAM_MSG.ordinal()] = 41;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_PUSH_CMD_IM_USER_MSG.ordinal()] = 40;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cmdTypeOrdinal[CommandType.IM_PUSH_CMD_USER_LOGIN_CONFLICT.ordinal()] = 21;
		} catch (NoSuchFieldError ignored) {
		}
		// The array is stored only after every slot is written. Later calls return it from the
		// null check at the top.
		cmdTypeOrdinals = cmdTypeOrdinal;
		return cmdTypeOrdinal;
	}

}
