package com.aldavio.service;

import com.aldavio.service.IScannerCallBack;

interface IScannerManager {
    int initScanner();

    int OpenScanner();

    void CloseScanner();

    void releaseScanner();

    int setParams(String num, String val);

    String getParams(String num);

    String getProp();

    void setDefaultParams();

    void registerCallBack(IScannerCallBack callBack);

    void unregisterCallBack(IScannerCallBack callBack);
}
