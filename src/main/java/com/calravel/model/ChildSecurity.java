package com.calravel.model;

/**
 * Child-security settings holder; no restrictions are kept yet.
 */
public class ChildSecurity {
}
