package com.jalletec.indoona.core.model.cache;

/**
 * Where a cached contact datum came from.
 */
public enum ContactSource {
}
