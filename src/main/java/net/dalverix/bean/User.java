package net.dalverix.bean;

/**
 * Item type of FavoriteAdapter; it carries no fields of its own.
 */
public class User {
}
