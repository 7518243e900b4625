package invision.app.invision.adapter

import invision.app.invision.helper.Configuration

/**
 * File-private, so it must be assigned before it is first read.
 */
private lateinit var configuration: Configuration
