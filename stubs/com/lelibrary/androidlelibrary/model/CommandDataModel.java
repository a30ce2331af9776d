package com.lelibrary.androidlelibrary.model;

import com.lelibrary.configuration.Commands;

/**
 * Stand-in model of the LE library (not served): a cooler's answer to one command.
 */
public class CommandDataModel {
    public Commands Command;
    public int StatusId;
    public String Data;
    public String Title;
}
