package org.renriria.nogaos.experimental.app.navigation.waypoints;

/// Where a place came from.
///
/// It is a property of the place, not a fact on a record apart: whether a place
/// may be edited travels with it.
public enum Origin {

    /// Shipped in the application. Read-only.
    Bundled,

    /// Set by the user. The one kind of place the book ever changes.
    User
}
