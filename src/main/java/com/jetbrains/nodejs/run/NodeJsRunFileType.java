package com.jetbrains.nodejs.run;

/** The kind of main file of a Node.js run, as usage statistics report it. */
public enum NodeJsRunFileType { JS, TS, OTHER }
