package com.aldavio.service;

interface IScannerCallBack {
    void Error(int errorStatus, String message);

    void decodeResult(int resultCode, String message);
}
