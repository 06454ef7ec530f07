/*
 * A list row for a job, always shown with the arrow marker, carrying an id, optional instructions
 * and a status string.
 */
package org.aldevan.taro.dtos;

import java.io.Serializable;

public class JobItemDto extends TaroListViewItemDto implements Serializable {

	private final String mId;
	
	private final String mInstructions;
	
	private final String mStatus;
	
	/**
	 * The shorter constructors leave instructions null; this one also leaves the status null.
	 */
	public JobItemDto(String id, String name) {
		this(id, name, null, null);
	}

	public JobItemDto(String id, String name, String status) {
		this(id, name, null, status);
	}

	public JobItemDto(String id, String name, String instructions, String status) {
		super(name, Item.ARROW_FLAG);
		this.mId = id;
		this.mInstructions = instructions;
		this.mStatus = status;
	}

	public String getId() {
		return mId;
	}

	public String getInstructions() {
		return mInstructions;
	}

	public String getStatus() {
		return mStatus;
	}

    @Override
    public String toString() {
        return getName();
    }

	/**
	 * Case-sensitive match on "Published"; a null status gives false.
	 */
	public boolean isPublished() {
		return "Published".equals(mStatus);
	}
}
