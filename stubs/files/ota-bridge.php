{"channel":"preview","version":"1.0.16-preview"}
