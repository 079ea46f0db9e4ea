/*
 * Carries one pending event: its type and listener container are fixed at construction, while the
 * snapshot and previous child name are set later.
 */
package com.firebase.client.core.view;

import com.firebase.client.DataSnapshot;
import com.firebase.client.core.Constants;
import com.firebase.client.core.ListenerContainer;

public class EventData {
  private Constants.EventType eventType;
  private ListenerContainer eventListener;
  private DataSnapshot snapshot;
  /**
   * Name of the preceding child; null until setPrevName is called.
   */
  private String prevName;

  public EventData(Constants.EventType eventType, ListenerContainer eventListener) {
    this.eventType = eventType;
    this.eventListener = eventListener;
  }

  public ListenerContainer getEventListener() {
    return eventListener;
  }

  public DataSnapshot getSnapshot() {
    return snapshot;
  }

  public void setSnapshotNode(DataSnapshot snapshot) {
    this.snapshot = snapshot;
  }

  public String getPrevName() {
    return prevName;
  }

  public void setPrevName(String prevName) {
    this.prevName = prevName;
  }

  /**
   * The container builds the Runnable from this object, so set the snapshot and previous name
   * before calling this.
   */
  public Runnable getEventRunner() {
    return eventListener.getEventRunner(this);
  }

  public Constants.EventType getEventType() {
    return eventType;
  }

}
