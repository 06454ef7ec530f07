/*
 * Exposes the current user's name, an id and organization name.
 */
package org.aldevan.taro.dao;

public interface AuthDetailsDAO {

    String getUserName();

    String getUserId_2();

    String getOrganizationName();
}
