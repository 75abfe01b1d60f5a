/*
 * Groups a manager's states by phase (loading, expanding, saving) with their outcomes; UNKNOWN
 * means none recorded.
 */
package com.elrivia.remix.populer;

/**
 * What a playlist manager is doing or last did. The managers store the name in their preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
