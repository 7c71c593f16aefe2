/*
 * Adds an optional userInfo holding public owner details to the identity fields inherited from
 * TYResourceIdentity.
 */
package com.elrirel.data

//可能是别人的资源，包带所有者的信息
open class MyResourceWithOwner : TYResourceIdentity() {
    var userInfo: TYUserPublicInfo?=null
}
