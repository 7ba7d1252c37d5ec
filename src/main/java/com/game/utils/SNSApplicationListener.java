/*
 * Startup hooks a game supplies: config files, save data, scene start.
 */
package com.game.utils;

public interface SNSApplicationListener
{
    public void loadConfigFiles();

    public void loadSaveData();

    public void startGameScene();
}
