// Stand-in for the old Tencent lbssearch API (not served): base type of every search result.
package com.tencent.lbssearch.httpresponse;

public class BaseObject {
}
