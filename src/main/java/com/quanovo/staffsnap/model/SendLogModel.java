/*
 * Carries one log event's thirteen string fields and turns them into a key-value map for sending,
 * keyed by the send-log constants. The getEvent accessors and getScreenValueTag re-expose some of
 * the same fields under event-tracking names. One model therefore feeds both the parameter map and
 * those event labels.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.staffsnap.util.EverforthSendLog;

import java.util.HashMap;

public class SendLogModel {
	private String timestamp;
	private String kind;
	private String media_context;
	private String media_context_qualifier;
	private String resource;
	private String resource_id;
	private String resource_name;
	private String resource_filter;
	private String mediator;
	private String mediator_id;
	private String mediator_name;
	private String trigger_operation;
	private String indication;

	/**
	 * trigger_operation comes fifth, between media_context_qualifier and resource, not in the
	 * order the fields are declared. Positional calls must follow this signature, or values land
	 * in the wrong keys.
	 */
	public SendLogModel(String timestamp, String kind, String media_context, String media_context_qualifier, String trigger_operation,
			String resource, String resource_id, String resource_name, String resource_filter, String mediator, String mediator_id, String mediator_name,
			String indication) {
		super();
		this.timestamp = timestamp;
		this.kind = kind;
		this.media_context = media_context;
		this.media_context_qualifier = media_context_qualifier;
		this.trigger_operation = trigger_operation;
		this.resource = resource;
		this.resource_id = resource_id;
		this.resource_name = resource_name;
		this.resource_filter = resource_filter;
		this.mediator = mediator;
		this.mediator_id = mediator_id;
		this.mediator_name = mediator_name;
		this.indication = indication;
	}

	/**
	 * Builds a fresh map on every call with all thirteen keys present. Null fields stay as null
	 * values because HashMap allows them, so callers that must drop empty parameters have to check
	 * values themselves.
	 */
	public HashMap<String, String> getAllMap() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(EverforthSendLog.UA_TIMESTAMP, this.timestamp);
		params.put(EverforthSendLog.UA_KIND, this.kind);
		params.put(EverforthSendLog.UA_MEDIA_CONTEXT, this.media_context);
		params.put(EverforthSendLog.UA_MEDIA_CONTEXT_QUALIFIR, this.media_context_qualifier);
		params.put(EverforthSendLog.UA_TRIGGER_OPERATION, this.trigger_operation);
		params.put(EverforthSendLog.UA_RESOURCE, this.resource);
		params.put(EverforthSendLog.UA_RESOURCE_ID, this.resource_id);
		params.put(EverforthSendLog.UA_RESOURCE_NAME, this.resource_name);
		params.put(EverforthSendLog.UA_RESOURCE_FILTER, this.resource_filter);
		params.put(EverforthSendLog.UA_MEDIATOR, this.mediator);
		params.put(EverforthSendLog.UA_MEDIATOR_ID, this.mediator_id);
		params.put(EverforthSendLog.UA_MEDIATOR_NAME, this.mediator_name);
		params.put(EverforthSendLog.UA_INDICATION, this.indication);
		return params;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getMediaContext() {
		return media_context;
	}

	public void setMediaContext(String media_context) {
		this.media_context = media_context;
	}

	public String getMediaContextQualifier() {
		return media_context_qualifier;
	}

	public void setMediaContextQualifier(String media_context_qualifier) {
		this.media_context_qualifier = media_context_qualifier;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getResourceId() {
		return resource_id;
	}

	public void setResourceId(String resource_id) {
		this.resource_id = resource_id;
	}

	public String getResourceFilter() {
		return resource_filter;
	}

	public void setResourceFilter(String resource_filter) {
		this.resource_filter = resource_filter;
	}

	public String getMediator() {
		return mediator;
	}

	public void setMediator(String mediator) {
		this.mediator = mediator;
	}

	public String getMediatorId() {
		return mediator_id;
	}

	public void setMediatorId(String mediator_id) {
		this.mediator_id = mediator_id;
	}

	public String getMediatorName() {
		return mediator_name;
	}

	public void setMediatorName(String mediator_name) {
		this.mediator_name = mediator_name;
	}

	public String getIndication() {
		return indication;
	}

	public void setIndication(String indication) {
		this.indication = indication;
	}

	/**
	 * The event accessors alias fields rather than holding their own: link label is resource_name,
	 * category is media_context, action is kind, and value label is resource. resource_name has no
	 * plain getter or setter, so this is the only way to read it.
	 */
	public String getEventLinkLabel() {
		return resource_name;
	}

	public String getEventCategory() {
		return media_context;
	}

	public String getEventAction() {
		return kind;
	}

	public String getEventValueLabel() {
		return resource;
	}

	/**
	 * Returns media_context, the same value as getEventCategory.
	 */
	public String getScreenValueTag() {
		return media_context;
	}
}
