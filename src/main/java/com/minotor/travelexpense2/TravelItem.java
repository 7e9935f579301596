/*
 * Holds one travel row (id, image path and topic) as the pager fragment builds it from the table
 * cursor; the fragment puts the id in each page's arguments and shows the topic as the page title.
 */
package com.minotor.travelexpense2;

public class TravelItem {
	public long travelId;
	public String imagePath;
	public String topic;

	public TravelItem(long travelId, String imagePath, String topic) {
		this.travelId =travelId;
		this.imagePath =imagePath;
		this.topic =topic;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getTopic() {
		return topic;
	}

	public long getTravelId() {
		return travelId;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setTravelId(long travelId) {
		this.travelId = travelId;
	}

	@Override
	public String toString() {
		return topic;
	}

}
