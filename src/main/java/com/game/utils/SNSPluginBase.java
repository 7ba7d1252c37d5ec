package com.game.utils;

/**
 * Base class of the plugin helpers that SNSConfigManager.callPluginMethod reaches by name.
 */
public abstract class SNSPluginBase
{
}
