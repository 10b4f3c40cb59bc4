package com.evtetec.hammer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** The game's side, for tests and the example: the messages that reach "Platform Manager". */
final class GameHost
{
	private GameHost() {}
	
	/** The messages that the game received through the given method, in order. */
	static List<String> received(String method)
	{
		String prefix = "Platform Manager/" + method + ": ";
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.startsWith(prefix))
				messages.add(item.msg.substring(prefix.length()));
		return messages;
	}
}
