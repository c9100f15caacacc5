// Stand-in for the engine's accessibility bridge; the engine is not rebuilt. Only its type is used.
package io.flutter.view

class b
