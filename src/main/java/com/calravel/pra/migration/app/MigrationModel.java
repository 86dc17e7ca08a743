package com.calravel.pra.migration.app;

import com.calravel.pra.migration.Migration;

/**
 * The app's migration model: nothing to migrate.
 */
public class MigrationModel implements Migration.Model {
}
