// Stand-in for a view-model class that a factory hands out.
package K

class d_2 : androidx.lifecycle.O_2()
