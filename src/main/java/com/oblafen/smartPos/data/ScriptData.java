package com.oblafen.smartPos.data;

/** The POS script handed out by the server and its execution type ("automatic" or not). */
public class ScriptData {

	private String script;
	private String executionType;

	public ScriptData(String script, String executionType) {
		this.script = script;
		this.executionType = executionType;
	}

	public String getScript() {
		return script;
	}

	public String getExecutionType() {
		return executionType;
	}
}
