CREATE TABLE StartSessionData (Id INTEGER PRIMARY KEY AUTOINCREMENT, sessionUid TEXT, sessionStartTime TEXT,
    clientReferenceIid TEXT, outletNumber TEXT, visitDate TEXT, localTimezone TEXT, attributes TEXT,
    isUploaded INTEGER, deleteSession INTEGER, latitude TEXT, longitude TEXT);
CREATE TABLE EndSessionData (Id INTEGER PRIMARY KEY AUTOINCREMENT, sessionUid TEXT, sessionEndTime TEXT,
    aborted INTEGER, totalImagesClicked INTEGER, isUploaded INTEGER);
CREATE TABLE SceneImageData (Id INTEGER PRIMARY KEY AUTOINCREMENT, sessionUid TEXT, sceneTypeId TEXT, sceneUid TEXT,
    sceneDateTime TEXT, sceneTypeCategory TEXT, imageUid TEXT, imagePath TEXT, isUploaded INTEGER, imageData TEXT,
    outletCode TEXT);
CREATE TABLE iRedOutlets (OutletId INTEGER, OutletName TEXT, OutletStreetAddress TEXT, OutletCity TEXT, OutletState TEXT,
    OutletCountry TEXT, OutletPostalCode TEXT, OutletLatitude REAL, OutletLongitude REAL, OutletLocationSalesRep TEXT,
    OutletLastSurveyPoints REAL, OutletLocationCode TEXT, OutletDistance TEXT, OutletLocationLogoUrl TEXT,
    OutletLocationType TEXT, OutletLastSurvey TEXT);
CREATE TABLE FeedbackData (Id INTEGER PRIMARY KEY AUTOINCREMENT, JSONResponse TEXT, TimeStamp TEXT, UserId TEXT);
