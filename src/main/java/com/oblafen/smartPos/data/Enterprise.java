package com.oblafen.smartPos.data;

/** A business the user may pick: its place in the list, its id and its name. */
public class Enterprise {

	private String id;
	private String enterpriseID;
	private String enterpriseName;

	public Enterprise(String id, String enterpriseID, String enterpriseName) {
		this.id = id;
		this.enterpriseID = enterpriseID;
		this.enterpriseName = enterpriseName;
	}

	public String getEnterpriseID() {
		return enterpriseID;
	}

	public String getEnterpriseName() {
		return enterpriseName;
	}
}
