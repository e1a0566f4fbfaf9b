// Stand-in for the Baidu walking navigation SDK's IWEngineInitListener: engine start result.
package com.baidu.mapapi.walknavi.adapter;

public interface IWEngineInitListener {
	void engineInitSuccess();

	void engineInitFail();
}
