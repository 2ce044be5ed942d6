package com.cyreno.database.util;

/**
 * Configuration of a memory store for resident tables.
 */
public class MemoryConfig
{
}
