/*
 * A task that points to a resource. It copies name, id, position, type, job id and instructions
 * from an existing task, then adds the resource id, version, title, an optional path and a content
 * type. The content-type checks sort the type string into image, media or neither.
 */
package org.aldevan.taro.dtos;

import java.io.Serializable;

public class ResourceTaskItemDto extends TaskItemDto implements Serializable {

	private String mResourceId;

	private String mResourceVersion;

	private String mResourceTitle;
	
	private String mResourcePath;

	private String mContentType;

	public ResourceTaskItemDto(TaskItemDto taskItemDto, String aId, String aVersion, String aTitle) {
		this(taskItemDto, aId, aVersion, aTitle, null, null);
	}

	public ResourceTaskItemDto(TaskItemDto taskItemDto, String aId, String aVersion, String aTitle, String aPath, String aContentType) {
		// Only these six values of the source task go into the parent's builder.
		super(new Builder(taskItemDto.getName(), taskItemDto.getId(), taskItemDto.getPosition(), taskItemDto.getType(), taskItemDto.getJobId())
			.instructions(taskItemDto.getInstructions()));
		this.mResourceId = aId;
		this.mResourceVersion = aVersion;
		this.mResourceTitle = aTitle;
		this.mResourcePath = aPath;
		this.mContentType = aContentType;
	}

    @Override
    public String toString() {
        return getName();
    }

	public String getResourceId() {
		return mResourceId;
	}

	public String getResourceVersion() {
		return mResourceVersion;
	}

	public String getResourceTitle() {
		return mResourceTitle;
	}

	public String getResourcePath() {
		return mResourcePath;
	}

	public String getContentType() {
		return mContentType;
	}

	/**
	 * Exact, case-sensitive match on two image types; a null type gives false.
	 */
	public boolean isImageContentType() {
		return "image/jpeg".equals(mContentType)
				|| "image/png".equals(mContentType);
	}

	/**
	 * True for the listed video and audio types, and also when the type is null, empty or
	 * octet-stream, so a resource with no known type is handled as media. For example, "video/mp4"
	 * gives true and "image/png" gives false.
	 */
	public boolean isMediaContentType() {
		return isContentTypeNotSpecified() || isVideoContentType() || isAudioContentType();
	}

	private boolean isVideoContentType() {
		return "video/3gpp".equals(mContentType)
				|| "video/mp4".equals(mContentType);
	}

	private boolean isAudioContentType() {
		return "audio/mpeg".equals(mContentType)
				|| "audio/mp4a-latm".equals(mContentType);
	}

	/**
	 * Both spellings, application/octetstream and application/octet-stream, mean unspecified.
	 */
	private boolean isContentTypeNotSpecified() {
		return mContentType == null
				|| mContentType.isEmpty()
				|| "application/octetstream".equals(mContentType)
				|| "application/octet-stream".equals(mContentType);
	}

}
