/*
 * Maps each deployment environment to a host, via get(), and to a base URL, via url(), which wraps
 * that host in a scheme and a trailing slash. The remote environments use https, while LocalHost
 * uses plain http with an explicit port.
 */
package com.brivaza.bfsdk.models

enum class Domain {
    Production {
        override fun url(): String {
            return "https://${get()}/"
        }

        override fun get(): String {
            return "production.service.example"
        }

    },
    Staging {
        override fun url(): String {
            return "https://${get()}/"
        }

        override fun get(): String {
            return "staging.service.example"
        }
    },
    Dev {
        override fun url(): String {
            return "https://${get()}/"
        }

        override fun get(): String {
            return "dev.service.example"
        }
    },
    LocalHost {
        override fun url(): String {
            // Plain http here, unlike the other entries, so a local server needs no TLS.
            return "http://${get()}/"
        }

        override fun get(): String {
            return "127.0.0.1:8080"
        }
    };

    abstract fun get(): String
    abstract fun url(): String
}
