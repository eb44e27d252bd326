/*
 * Holds the fixed home-screen description string, set once in the constructor, for HomeFragment to
 * observe read-only.
 */
package com.sydalio.iscan.ui.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {

    private final MutableLiveData<String> mText;

    public HomeViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("使用手机相机扫描文档，自动校正透视，生成高质量的扫描图片或PDF文件");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
