package com.lelibrary.androidlelibrary.model;

/**
 * Stand-in model of the LE library (not served): factory set-up records waiting for upload.
 */
public class SqLiteFactorySetupModel extends SqLiteBaseModel<SqLiteFactorySetupModel> {
}
